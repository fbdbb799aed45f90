/*
 * Cubic ease-out curve that maps elapsed time t over duration d from b to b plus e.
 */
package com.valtaren.primadeskclient.imagezoom.easing;

public class Cubic {

    public static float easeOut(float t, float b, float e, float d) {
        // Worked example: t=0 gives f=-1 and the result b, while t=d gives f=0 and the result b+e.
        float f = t / d - 1f;
        return (f * f * f + 1f) * e + b;
    }
}
