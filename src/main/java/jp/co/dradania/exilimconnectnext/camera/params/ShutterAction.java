/*
 * Gives each shutter action its wire int through jsonValue: EXECUTE 1, CANCEL 0, unlike their
 * declaration order.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * "action" of the shutter command.
 */
public enum ShutterAction {
    EXECUTE(1),
    CANCEL(0);

    private final int mValue;

    ShutterAction(int value) {
        mValue = value;
    }

    public int jsonValue() {
        return mValue;
    }
}
