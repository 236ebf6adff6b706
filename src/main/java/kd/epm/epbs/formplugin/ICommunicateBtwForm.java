/*
 * Contract for passing a message between forms, with a boolean result.
 */
package kd.epm.epbs.formplugin;

public interface ICommunicateBtwForm {

    /**
     * 表单之间通信
     */
    boolean communicateMsg();
}
