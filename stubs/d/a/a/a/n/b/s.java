/* Stand-in for the Fabric SDK's id provider (the SDK is not served): d.a.a.a.i only keeps it. */
package d.a.a.a.n.b;

public class s {
}
