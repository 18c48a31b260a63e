package com.quanotra.mitube.interfaces;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void emailNeedsANameAnAtAndADomain() {
		assertTrue(Utils.isValidEmail("mei.lin@example.com.tw"));
		assertFalse(Utils.isValidEmail("mei lin@example.com"));
		assertFalse(Utils.isValidEmail("mei.example.com"));
		assertFalse(Utils.isValidEmail("mei@"));
		assertFalse(Utils.isValidEmail("@example.com"));
		assertFalse(Utils.isValidEmail(""));
		assertFalse(Utils.isValidEmail(null));
	}
}
