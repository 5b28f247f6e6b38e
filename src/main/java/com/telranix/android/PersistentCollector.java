package com.telranix.android;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Collects the identifiers that are kept in PersistentStorage, so they stay the same from one
 * collection to the next.
 */
class PersistentCollector extends NativeCollector<PersistentNativeParameter> {
    private final PersistentStorage storage;

    PersistentCollector(ParametersFactory parametersFactory, Context context, PersistentStorage storage) {
        this.storage = storage;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        add(parametersFactory.newAndroidId(context, storage));
        add(parametersFactory.newDeviceId(telephonyManager, context, storage));
        add(parametersFactory.newSha1SimSerialNumber(telephonyManager, context, storage));
        add(parametersFactory.newAndroidWaferId(context, storage));
    }

    @Override
    void collect(Payload payload, CollectionStatus status) {
        super.collect(payload, status);
        // The parameters only stage their writes; one commit stores all of them.
        for (PersistentNativeParameter parameter : parameters) {
            if (parameter.needsCommit()) {
                storage.commit();
                return;
            }
        }
    }
}
