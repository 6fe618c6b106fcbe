/*
 * Picks one entry at random from a fixed list of playful progress-style messages each time
 * getRandomMessage is called. The only other state is a single random generator shared by all
 * callers.
 */
package com.obladex.prometheus.services.syncing.dsn;

import java.util.Random;

public class DSNRandomMessageHelper
{
    /**
     * Public and non-final, so other code can replace or edit the array. getRandomMessage reads
     * its length on every call, and an empty array would make nextInt throw
     * IllegalArgumentException.
     */
    public static String[] dsnMessages = new String[]{"Concatenating  light-emitting diodes...", "Adjusting sleep parameters...",
        "Applying tracking algorithms...", "Assigning accelerometry metrics...", "Balancing point coefficients...", "Reticulating progress indicator...",
        "Renewing timezone lease...", "Initializing accelerometer...", "Compiling animations...", "Buffing aluminum...", "Optimizing power consumption...",
        "Calculating movement trajectories...", "Instilling healthy habits...", "Calculating basal metabolic rate...", "Homogenizing fitness goals...",
        "Binding caloric values...", "Delineating sleep dynamics...", "Amplifying motivational tendencies...", "Increasing variance output...",
        "Defining deep sleep threshold...", "Simulating goal execution...", "Waterproofing internal subsystems...", "Establishing empathetic relationship...",
        "Verifying account eligibility...", "Integrating aspiration...", "Sequencing pedometer inputs...", "Partitioning activity storage...",
        "Individualizing milestones...", "Analyzing particle tracers...", "Anti-aliasing intensity graphs...", "Rasterizing torque vectors...",
        "Interpreting use cases...", "Fabricating verbal jargon...", "Recycling hexadecimals...", "Abstracting loading procedures...", "Activating deviance threshold...",
        "Mapping vertex nodes...", "Indexing network arrays...", "Connecting backend infrastructure...", "Ensuring transplanar symmetry...",
        "Populating user database...", "Generating dynamic sensitivity...", "Cycling velodrome instances...", "Assessing perambulation techniques..."};

    /**
     * Because one generator serves every call, each pick is independent of the last, and the same
     * message can come up twice in a row.
     */
    private static Random randomHelper = new Random();

    public static String getRandomMessage() {
        // nextInt(n) returns 0 through n-1. With the 44 messages as declared, the index always
        // stays in bounds.
        int messageIndex = randomHelper.nextInt(dsnMessages.length);
        return dsnMessages[messageIndex];
    }
}
