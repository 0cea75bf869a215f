/*
 * Declares a single lookup that returns the tenant names as a list of strings.
 */
package com.ibm.iot.common.dao;

import java.util.List;

public interface TenantUserDao {

	public List<String> getTenantLst();
}
