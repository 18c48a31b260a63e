package com.quanotra.mitube.objects;

/**
 * A reply to a reply; it is read and shown like a reply.
 */
public class SubReply extends Reply {
}
