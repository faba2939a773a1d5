package com.ca.portal;

/**
 * SampleClass
 */
public class SampleClass {

    /**
     * counter is static, so one value is shared by every instance.
     */
    public	static int 		counter	= -1;
    private int age		= -1;
    private String name		= null;

    /**
     * SampleClass Constructor
     *
     * @param age
     * @param name
     */
    public SampleClass(int age, int name) {
    };

    /**
     * aMethod
     */
    public void aMethod() {
    }
}
