// Stand-in for the Kingdee Cosmic platform: the address of this server; a setting (kd.bos.domain.url) names it, localhost by default.
package kd.bos.url;

import java.net.UnknownHostException;

public class UrlService {

    public static String getDomainContextUrl() throws UnknownHostException {
        return System.getProperty("kd.bos.domain.url", "http://localhost:8080/ierp");
    }
}
