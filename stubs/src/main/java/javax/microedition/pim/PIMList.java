// Stand-in for JSR 75 PIM (javax.microedition.pim.PIMList), which no registry serves.
package javax.microedition.pim;

public interface PIMList {
}
