// Stand-in for the Kingdee Cosmic platform: the environment type (setting kd.bos.env.type: Dev, Test or Product; default Dev).
package kd.bos.metadata.devportal;

public class EnvTypeHelper {

    public enum EnvType {
        Dev, Test, Product
    }

    public static EnvType getCurrentEnvType() {
        return EnvType.valueOf(System.getProperty("kd.bos.env.type", EnvType.Dev.name()));
    }
}
