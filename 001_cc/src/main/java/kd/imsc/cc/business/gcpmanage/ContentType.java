/*
 * Content type flags whose values 1, 2, 4 and 8 combine as bits.
 */
package kd.imsc.cc.business.gcpmanage;

public enum ContentType {
    CONTENT1_0(1),CONTENT2_0(2),CONTENT4_0(4),CONTENT8_0(8);

    private int type;

    ContentType(int type){
        this.type = type;
    }

    public int getType() {
        return type;
    }

}
