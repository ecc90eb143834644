package com.EvleRex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsAndLeavesTheStartState() throws Exception {
        Phone phone = new Phone();
        phone.frames(5);
        assertTrue(phone.state() != 0);
        phone.exit();
    }
}
