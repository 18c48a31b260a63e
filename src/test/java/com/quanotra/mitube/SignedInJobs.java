package com.quanotra.mitube;

import org.junit.Before;

import servers.Backend;

import static org.robolectric.Shadows.shadowOf;

/** The signed-in job tests' start: Me signed in on the device, Ann another user of the backend. */
public abstract class SignedInJobs {
	protected Backend backend;
	protected Backend.Account me, ann;
	protected MainListActivity main;

	@Before
	public void signIn() throws Exception {
		AppHost.device();
		backend = AppHost.server().backend;
		me = AppHost.account("Me", "secret1");
		ann = AppHost.account("Ann", "secret2");
		main = AppHost.signIn(me.email, "secret1");
		shadowOf(main).clearNextStartedActivities();
	}
}
