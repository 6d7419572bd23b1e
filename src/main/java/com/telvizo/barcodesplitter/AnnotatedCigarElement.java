package com.telvizo.barcodesplitter;

import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;

public class AnnotatedCigarElement extends CigarElement
        implements Comparable<AnnotatedCigarElement> {

    public AnnotatedCigarElement(final int length,
            final CigarOperator operator) {
        super(length, operator);
    }

    public AnnotatedCigarElement(final int length,
            final CigarOperator operator,
            final int position, final int index) {
        super(length, operator);
        this.position = position;
        this.index = index;
        this.count = 0;
    }

    public AnnotatedCigarElement(final CigarElement element,
            final int position, final int index) {
        super(element.getLength(), element.getOperator());
        this.position = position;
        this.index = index;
        this.count = 0;
    }
    
    boolean isSameCigarElementAnnotated(final CigarElement x) {
    	return this.getOperator() == x.getOperator() && this.getLength() == x.getLength();
    }

    @Override
    public int compareTo(final AnnotatedCigarElement x) {
        // Elements are ordered by position first; at equal positions, elements with the same
        // operator compare equal regardless of length.
        final int diff = this.position - x.position;
        if (0 != diff) {
            return diff;
        }
        if (this.getOperator() == x.getOperator()) {
            return 0;
        }
        // At one position a soft clip sorts before everything else, then M, then the other
        // operators in their enum order.
        if (CigarOperator.S == this.getOperator()) {
            return -1;
        }
        if (CigarOperator.S == x.getOperator()) {
            return 1;
        }
        if (CigarOperator.M == this.getOperator()) {
            return -1;
        }
        if (CigarOperator.M == x.getOperator()) {
            return 1;
        }
        return this.getOperator().compareTo(x.getOperator());
    }

    /**
     * Returns how many reference bases the element spans; M, D, N, = and X count, so for example
     * 5M gives 5, 3I gives 0 and 4S gives 0.
     */
    static int refCigarElementLength(final CigarElement ce) {
        switch(ce.getOperator()) {
            case M:
            case D:
            case N:
            case EQ:
            case X:
                return ce.getLength();
            default:
                return 0;   // operators that do not consume the reference
        }
    }

    int position = -1;
    int index = -1;
    int count = 0;
}
