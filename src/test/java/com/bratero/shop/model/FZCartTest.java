package com.bratero.shop.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FZCartTest {

    private static FZCartLine line(int compId) {
        FZCartLine line = new FZCartLine();
        line.setLabel("Robot");
        line.setImgPreview("robot.png");
        line.setCompId(compId);
        line.setQuantity(1);
        return line;
    }

    @Test
    public void addingTheSameLineRaisesItsQuantity() {
        FZCart cart = new FZCart();
        cart.addCartLine(line(21));
        cart.addCartLine(line(21));
        cart.addCartLine(line(22));
        cart.addCartLine(line(21));

        assertEquals(2, cart.size());
        assertEquals(3, cart.get(0).getQuantity());
        assertFalse(cart.hasOneProduct());
    }

    @Test
    public void subtractingRemovesTheLineWithItsLastUnit() {
        FZCart cart = new FZCart();
        cart.addCartLine(line(21));
        cart.addCartLine(line(21));
        FZCartLine first = cart.get(0);

        assertFalse(cart.isLastLine(first));
        assertFalse(cart.substractCartLine(first));
        assertEquals(1, first.getQuantity());
        assertTrue(cart.isLastLine(first));
        assertTrue(cart.hasOneProduct());

        assertTrue(cart.substractCartLine(first));
        assertTrue(cart.isEmpty());
        assertFalse(cart.isLastLine(first));
    }
}
