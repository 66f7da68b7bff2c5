/*
 * Declares an empty public final class with no members.
 */
package com.callalor.tv.erictvinstaller;

public final class DotEndpointPolicy$$ExternalSyntheticBackport0 {
}
