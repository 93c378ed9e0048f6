package com.obvavik.publish;

/**
 * The direct output of an action that does not run as a process.
 */
public interface Publisher {

}
