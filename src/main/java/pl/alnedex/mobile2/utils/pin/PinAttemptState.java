/*
 * Gson-mapped attempt record for one bank, stored by PinAttemptController; the no-argument
 * constructor starts at zero attempts, serverTimestamp -1 and firstTry true.
 */
package pl.alnedex.mobile2.utils.pin;

import com.google.gson.annotations.SerializedName;

/** Persisted login attempt counter of a bank. */
public final class PinAttemptState {
    @SerializedName("serverTimestamp")
    private long serverTimestamp;

    @SerializedName("loginAttempts")
    private int loginAttempts;

    @SerializedName("firstTry")
    private boolean firstTry;

    public PinAttemptState() {
        this.serverTimestamp = -1L;
        this.firstTry = true;
    }

    public final int getAttempts() {
        return this.loginAttempts;
    }

    public final void setAttempts(int attempts) {
        this.loginAttempts = attempts;
    }
}
