/*
 * Outcome of a channel login: success with a result string, a cancel, or a failure with an error.
 */
package io.lorrerel.channel;

import io.lorrerel.common.LorreRelError;

public interface LorreRelChannelListener {
    void onSuccess(String result);

    void onCancel();

    void onFailure(LorreRelError error);
}
