/*
 * Tells the realm registry that LDMTestRealmConfig is served by LDMTestRealm and gives that
 * pairing a readable description.
 */
package com.tibco.ep.security.realm.ldmtest;

import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RealmInfoProvider;

/**
 * Binds {@link LDMTestRealmConfig} to {@link LDMTestRealm}.
 */
public class LDMTestRealmInfoProvider implements RealmInfoProvider {

	@Override
	public Class<? extends RealmConfig> getRealmConfigInterface() {
		return LDMTestRealmConfig.class;
	}

	@Override
	public Class<? extends ConfigManagedRealm> getRealmImplClass() {
		return LDMTestRealm.class;
	}

	@Override
	public String getRealmDescription() {
		// This text is only descriptive; it takes no part in the binding.
		return "Test realm with users and roles from a properties resource";
	}
}
