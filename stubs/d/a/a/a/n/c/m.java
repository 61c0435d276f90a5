/* Stand-in for the Fabric SDK's dependency task type (the SDK is not served): d.a.a.a.i only lists it. */
package d.a.a.a.n.c;

public class m {
}
