package sts.common;

/**
 * Constants of the message-server (SmartNS) interface. The classes that implement it read none
 * of its names, so it declares none.
 */
public interface STSSmartNSConstants {
}
