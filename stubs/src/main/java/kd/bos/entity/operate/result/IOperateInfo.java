/*
 * Stand-in for the platform's operation error entry.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
