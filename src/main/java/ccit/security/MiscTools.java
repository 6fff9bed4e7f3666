package ccit.security;

/**
 * PKi Util class
 */
public class MiscTools {

  public static byte[] checkPEM(byte[] src) {
    String charset = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789/+= \r\n";

    for (int i = 0; i < src.length; i++) {
      if (charset.indexOf(src[i]) == -1) {
        return null;
      }
    }

    StringBuffer sb = new StringBuffer(src.length);
    String text = new String(src);
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) != ' ' && text.charAt(i) != '\r' && text.charAt(i) != '\n') {
        sb.append(text.charAt(i));
      }
    }
    return sb.toString().getBytes();
  }

  /**
   * Read file to a byte array
   *
   * @param filename is filename
   * @return byte[] is the content of file
   */
  public static byte[] readfile(String filename) {
    java.io.File keyfile = new java.io.File(filename);
    byte keybuff[] = new byte[(int) keyfile.length()];

    try (java.io.FileInputStream keyindata = new java.io.FileInputStream(keyfile)) {
      keyindata.read(keybuff);
    } catch (Exception e) {
      return null;
    }
    return keybuff;
  }

  /**
   * Write the data into file
   *
   * @param filename is filename
   * @param data     is the content of thie file
   * @return boolean is true when the file is written, false on failure
   */
  public static boolean writefile(String filename, byte[] data) {
    java.io.File keyfile = new java.io.File(filename);

    try (java.io.FileOutputStream keyindata = new java.io.FileOutputStream(keyfile)) {
      keyindata.write(data);
    } catch (Exception e) {
      return false;
    }
    return true;
  }
}
