/*
 * The two values a follow flag can take: followed or not.
 */
package com.quanotra.mitube.objects;

public enum FollowState {
	FOLLOWED,
	NOT_FOLLOW
}
