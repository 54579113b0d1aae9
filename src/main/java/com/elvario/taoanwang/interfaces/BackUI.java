/*
 * Abstract Runnable with no members; each subclass supplies its own run().
 */
package com.elvario.taoanwang.interfaces;

public abstract class BackUI implements Runnable {

}
