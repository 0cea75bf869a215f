/*
 * Stand-in for the maker's service framework (not available): the property definitions a service's rows
 * are built with. The framework's type metadata is not used here; rows carry plain values.
 */
package com.ibm.ife.service;

public class PropertyDefinitions {
}
