/* Stand-in for the AdMob 6 SDK (com.google.ads), which no registry serves: plain ad type,
 * no ad network. */
package com.google.ads;

public interface Ad {
}
