/*
 * Reassembles JSON messages from socket data for AmbaControl. Incoming text is appended to
 * owner.pendingTag, each complete top-level {...} object is passed to onJsonMessage, and trailing
 * partial text stays buffered.
 */
package com.zenlavik.camera.control;

import com.zenlavik.util.SocketClient;

class ReceiveCallback implements SocketClient.DataListener {

    final AmbaControl owner;

    ReceiveCallback(AmbaControl owner) {
        this.owner = owner;
    }

    @Override
    public void onData(byte[] data, int offset, int length) {
        this.owner.pendingTag = this.owner.pendingTag + new String(data, offset, length);
        char[] chars = this.owner.pendingTag.toCharArray();
        int depth = 0;
        int consumed = 0;

        // hand every complete top-level JSON object to the owner and keep the rest buffered
        for(int i = 0; i < chars.length; ++i) {
            // 123 and 125 are the character codes of '{' and '}'.
            if(chars[i] == 123) {
                ++depth;
            } else if(chars[i] == 125 && --depth == 0) {
                // i - consumed + 1 maps an index in chars to an end index in the already shortened
                // pendingTag. For "{a}{b}", the closing braces at 2 and 5 each give substring(0,
                // 3).
                this.owner.onJsonMessage(this.owner.pendingTag.substring(0, i - consumed + 1));
                this.owner.pendingTag = this.owner.pendingTag.substring(i - consumed + 1, this.owner.pendingTag.length());
                consumed = i + 1;
            }
        }

    }

}
