/*
 * Single callback that receives one PushMessage.
 */
package pl.alnedex.mobile2.adapter;

import pl.alnedex.mobile2.model.PushMessage;

public interface ModelCallback {
    void onModel(PushMessage message);
}
