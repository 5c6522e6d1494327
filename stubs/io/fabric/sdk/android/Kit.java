// Stand-in for the Fabric SDK (crash-reporting service): the kind of object Fabric.with accepts.
package io.fabric.sdk.android;

public abstract class Kit {
}
