/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.callalor.tv.erictvinstaller

class AdvancedDiagResultExternalSyntheticBackport0
