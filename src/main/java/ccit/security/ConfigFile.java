package ccit.security;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Settings of the signing server: keys host and port of a properties file.
 */
public class ConfigFile {
    private Properties props = new Properties();

    public ConfigFile(String filename) throws Exception {
        FileInputStream in = new FileInputStream(filename);
        props.load(in);
        in.close();
    }

    public String getHost() {
        return props.getProperty("host");
    }

    public int getPort() {
        return Integer.parseInt(props.getProperty("port").trim());
    }
}
