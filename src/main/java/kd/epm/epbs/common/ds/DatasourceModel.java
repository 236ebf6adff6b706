/*
 * Immutable, serializable connection settings of a datasource: the dataconnect address, the user
 * name and the password, as DataConnectCacheUtil produces them after decryption.
 */
package kd.epm.epbs.common.ds;

import java.io.Serializable;

/**
 * 数据源连接：OLAP 服务地址（dataconnect）、用户名与明文密码
 */
public class DatasourceModel implements Serializable {

    private final String connect;

    private final String username;

    private final String password;

    public DatasourceModel(String connect, String username, String password) {
        this.connect = connect;
        this.username = username;
        this.password = password;
    }

    public String getConnect() {
        return connect;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
