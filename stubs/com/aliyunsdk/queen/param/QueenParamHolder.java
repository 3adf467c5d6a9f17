// Stand-in for the Aliyun Queen beauty SDK's QueenParamHolder: the SDK's shared beauty parameters.
package com.aliyunsdk.queen.param;

/**
 * Holds the SDK's shared beauty parameters. The stand-in renders nothing (frames pass through
 * unchanged), so it keeps no parameters to release.
 */
public class QueenParamHolder {

    public static void relaseQueenParams() {
    }
}
