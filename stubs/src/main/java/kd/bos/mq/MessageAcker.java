/*
 * Stand-in for the platform's MQ acknowledger; the module never calls it.
 */
package kd.bos.mq;

public interface MessageAcker {
}
