package vectorGraphics;

/**
 * A 2D affine transform. The state code is a bit set of TYPE_ flags that selects the fast path in
 * translate, rotate and scale, so every change to the fields must keep it accurate.
 */
public final class AffineMatrix {
    double m00;               // The six specifiable entries in the 3x3 
    private double m01;       // transformation matrix, with the two omitted 
    double m02;               // entries always being 0.0, and the last 
    private double m10;       // entry always being 1.0
    double m11; 
    double m12;

    // This variable indicates the state of the affine transform
    private transient int stateCode;
    
    // 0 for the identity, 1 for a pure translation, -1 otherwise
    private transient int stateFlag;            
    
    // Bits of the state code
    private final static int TYPE_IDENTITY = 0;
    private final static int TYPE_TRANSLATION = 1;
    private final static int TYPE_SCALE = 2;
    private final static int TYPE_SHEAR = 4;
    
    // This is a lookup table that is used to determine the new state
    // after a quadrant rotation, based upon the old state.
    private static int[]     stateTable = {
    TYPE_SHEAR,
    TYPE_SHEAR|TYPE_TRANSLATION,
    TYPE_SHEAR,
    TYPE_SHEAR|TYPE_TRANSLATION,
    TYPE_SCALE,
    TYPE_SCALE|TYPE_TRANSLATION,
    TYPE_SHEAR|TYPE_SCALE,
    TYPE_SHEAR|TYPE_SCALE|TYPE_TRANSLATION,
    };


    public AffineMatrix() {
	m00 = 1.0;
	m11 = 1.0;
    }

    // copy the matrix
    public AffineMatrix(AffineMatrix aMx) {
	m00 = aMx.m00;
	m10 = aMx.m10;
	m01 = aMx.m01;
	m11 = aMx.m11;
	m02 = aMx.m02;
	m12 = aMx.m12;
	// The state is copied as well, so no updateState call is needed here.
	stateCode = aMx.stateCode;
	stateFlag = aMx.stateFlag;
    }

    public AffineMatrix(double m00, double m10, double m01,
		    double m11, double m02, double m12) {
	this.m00 = m00;
	this.m10 = m10;
	this.m01 = m01;
	this.m11 = m11;
	this.m02 = m02;
	this.m12 = m12;
	updateState();
    }

    /**
     * The array order is m00, m10, m01, m11, then optionally m02, m12; with fewer than six entries
     * the translation stays 0.
     */
    public AffineMatrix(double[] mx) {
	m00 = mx[0];
	m10 = mx[1];
	m01 = mx[2];
	m11 = mx[3];
	if (mx.length>5) {
	    m02 = mx[4];
	    m12 = mx[5];
	}
	updateState();
    }

    //copy the matrix to the given array - transcribing six or four values as possible.
    public final void toArray(double[] m) {
	m[0]=m00;
	m[1]=m10;
	m[2]=m01;
	m[3]=m11;
	if (m.length>5) {
	    m[4]=m02;
	    m[5]=m12;
	}
    }
    
    // apply the transform to the first numPts points of the given arrays.
    public final void transformPoints(double[] srcPtsx, double[] srcPtsy, double[] dstPtsx, double[] dstPtsy, int numPts) {
	for(int i=0; i<numPts; i++) {
	    // Rows are x' = m00 x + m01 y + m02 and y' = m10 x + m11 y + m12.
	    dstPtsx[i]=m00 * srcPtsx[i] + m01 * srcPtsy[i] + m02;
	    dstPtsy[i]=m10 * srcPtsx[i] + m11 * srcPtsy[i] + m12;
	}
    }
    // apply the transform to the first numPts points of the given arrays,
    // truncating the results to int.
    public final void transformPointsToInt(double[] srcPtsx, double[] srcPtsy,  int[] dstPtsx,  int[] dstPtsy, int numPts) {
	for(int i=0; i<numPts; i++) {
	    // The cast truncates toward zero, so -0.5 becomes 0, not -1.
	    dstPtsx[i]= (int) (m00 * srcPtsx[i] + m01 * srcPtsy[i] + m02);
	    dstPtsy[i]=(int) (m10 * srcPtsx[i] + m11 * srcPtsy[i] + m12);
	}
    }
    
    public final Vec2 transformPoint(double x, double y) {
    	return new Vec2(m00 * x + m01 * y + m02, m10 * x + m11 * y + m12);
    }
    
    public final Vec2 deltaTransform(double x, double y) {
    	// Same as transformPoint without the translation; used for sizes and movement deltas.
    	return new Vec2(m00 * x + m01 * y, m10 * x + m11 * y);
    }
    //return the inverse of this matrix
    public final AffineMatrix createInverse() {
        double det = m00 * m11 - m01 * m10;
        // A singular or almost singular matrix throws ArithmeticException instead of returning
        // infinite values.
        if (Math.abs(det) <=  Double.MIN_VALUE) {
	    throw new java.lang.ArithmeticException("Determinant is "+det);
        }
        // Uses the standard 2x2 inverse; the translation becomes -A^-1 t.
        return   new AffineMatrix(  m11 / det, -m10 / det, 
        		-m01 / det, m00 / det, 
                   (m01 * m12 - m11 * m02) / det, 
                   (m10 * m02 - m00 * m12) / det);
    }
    

    private static void throwMissingCase() {
        throw new InternalError("missing case in transform state switch");
    }
    

    // determine the transformation state
    private void updateState() {
	    //no rotation nor shear
	    if (m01 == 0.0 && m10 == 0.0) {
			//no scale
		    if (m00 == 1.0 && m11 == 1.0) {
				//only a shift, no scale
			    if (m02 != 0.0 || m12 != 0.0) {
				    stateCode=TYPE_TRANSLATION;
				    stateFlag = 1;
			    } else {
				    stateCode=TYPE_IDENTITY;
				    stateFlag = 0;
			    }
		    } else {
			    if (m02 == 0.0 && m12 == 0.0) {
				    stateCode = TYPE_SCALE;
				    stateFlag = -1;
			    } else {
				    stateCode = TYPE_SCALE | TYPE_TRANSLATION;
				    stateFlag = -1;
			    }
		    }
	    } else if(m00 == 0.0 && m11 == 0.0) {
		    // axial flip (quadrant rotation +  (optional shift))
		    if (m02 != 0.0 || m12 != 0.0) {
			    // shifted axial flip
			    stateCode =
			    TYPE_SHEAR | TYPE_TRANSLATION;
			    stateFlag = -1;
		    } else {
			    stateCode = TYPE_SHEAR;
			    stateFlag = -1;
		    }
	    } else {
		    // general transformation
		    if (m02 != 0.0 || m12 != 0.0) {
			    stateCode =
			    TYPE_SHEAR | TYPE_SCALE | TYPE_TRANSLATION;
			    stateFlag = -1;
		    } else {
			    stateCode =
			    TYPE_SHEAR | TYPE_SCALE;
			    stateFlag = -1;
		    }
	    }
    }
    
    // concatenate a translation by dx, dy
    public final void translate(double dx, double dy) {
    // Adds the translation in local coordinates, i.e. T' = T x Translate(dx, dy). Each case only
    // uses the entries that its state allows to be nonzero.
    switch (stateCode) {
    case (TYPE_IDENTITY):
        m02 = dx;
        m12 = dy;
        if (dx != 0. || dy != 0.) {
            stateCode = (TYPE_TRANSLATION);
            stateFlag = 1;
        }
        return;
    case (TYPE_TRANSLATION):
        m02 = dx + m02;
        m12 = dy + m12;
        if (m02 == 0. && m12 == 0.) {
            stateCode = (TYPE_IDENTITY);
            stateFlag = 0;
        }
        return;
    case (TYPE_SCALE):
        m02 = m00 * dx;
        m12 = m11 * dy;
        if (m02 != 0. || m12 != 0.) {
            stateCode = (TYPE_SCALE
                                      | TYPE_TRANSLATION);
            // A stateFlag of -1 stays -1 after OR with 1, so only the identity and
            // pure-translation states go back to 0 or 1.
            stateFlag |= 1;
        }
        return;
    case (TYPE_SCALE
                      | TYPE_TRANSLATION):
        m02 = m00 * dx + m02;
        m12 = m11 * dy + m12;
        if (m02 == 0. && m12 == 0.) {
            stateCode = (TYPE_SCALE);
            if (stateFlag != -1) {
                stateFlag--;
            }
        }
        return;
    case (TYPE_SHEAR):
        m02 = m01 * dy;
        m12 = m10 * dx;
        if (m02 != 0. || m12 != 0.) {
            stateCode = (TYPE_SHEAR
                                      | TYPE_TRANSLATION);
            stateFlag |= 1;
        }
        return;
    case (TYPE_SHEAR
                      | TYPE_TRANSLATION):
        m02 = m01 * dy + m02;
        m12 = m10 * dx + m12;
        if (m02 == 0. && m12 == 0.) {
            stateCode = (TYPE_SHEAR);
            if (stateFlag != -1) {
                stateFlag--;
            }
        }
        return;
    case (TYPE_SHEAR | TYPE_SCALE):
        m02 = m00 * dx + m01 * dy;
        m12 = m10 * dx + m11 * dy;
        if (m02 != 0. || m12 != 0.) {
            stateCode = (TYPE_SHEAR | TYPE_SCALE
                                      | TYPE_TRANSLATION);
            stateFlag |= 1;
        }
        return;
    case (TYPE_SHEAR | TYPE_SCALE
                      | TYPE_TRANSLATION):
        m02 = m00 * dx + m01 * dy + m02;
        m12 = m10 * dx + m11 * dy + m12;
        if (m02 == 0. && m12 == 0.) {
            stateCode = (TYPE_SHEAR | TYPE_SCALE);
            if (stateFlag != -1) {
                stateFlag--;
            }
        }
        return;
    default:
        throwMissingCase();
    }

    }
    
  
   public final  void rotate(double theta) {
	
	double sinTheta = Math.sin(theta);
	double cosTheta = Math.cos(theta);
	
	//rotation by 0 or 180 degrees
	if (Math.abs(sinTheta) < 1.0E-15) {
		if (cosTheta < 0.0) {
		    //rotation by 180 degrees
		    m00 = -m00;
		    m11 = -m11;
		    int state = stateCode;
			if ((state & TYPE_SHEAR) != 0) {
			    m01 = -m01;
			    m10 = -m10;
			} else if (m00 == 1.0 && m11 == 1.0) {
				// After a 180 degree turn, a result of 1 and 1 is no scale.
				stateCode = (state & ~TYPE_SCALE);
				}
				else
				{
			    stateCode = state | TYPE_SCALE;
			}
		    stateFlag = -1;
		}
	    return;	
	}
	//still a 90 degree rotation
	if (Math.abs(cosTheta) < 1.0E-15) {
	    if (sinTheta < 0.0) {
		double M0 = m00;
		m00 = -m01;
		m01 = M0;
		double M1 = m10;
		m10 = -m11;
		m11 = M1;
	    } else {
		double M0 = m00;
		m00 = m01;
		m01 = -M0;
		double M1 = m10;
		m10 = m11;
		m11 = -M1;
	    }
	    
	    // stateTable is indexed by the old state code (0 to 7); a quadrant turn swaps scale and
	    // shear and keeps the translation bit.
	    int state = stateTable[stateCode];
	    if (((state & (TYPE_SHEAR|
			   TYPE_SCALE)) ==
		 TYPE_SCALE) &&
		m00 == 1.0 && m11 == 1.0)
	    {
		// a scale of 1 is no scale
		state -= TYPE_SCALE;
	    }
	    stateCode = state;
	    stateFlag = -1;
	    return;
	}
	// General case
	else
	{
	    double M0, M1;
	    
	    M0 = m00;
	    M1 = m01;
	    // Post-multiplies by the rotation, so the angle is applied in local coordinates.
	    m00 =  cosTheta*M0 + sinTheta*M1;
	    m01 = -sinTheta*M0 + cosTheta*M1;
	    
	    M0 = m10;
	    M1 = m11;
	    m10 =  cosTheta*M0 + sinTheta*M1;
	    m11 = -sinTheta*M0 + cosTheta*M1;
	    updateState();
	    return;
	}
    }
    
  //add a scale to the matrix
    public final void scale(double sx, double sy) {
    
    int state = stateCode;
    switch (state) {
    case TYPE_IDENTITY:
    case TYPE_TRANSLATION:
        m00 = sx;
        m11 = sy;
        if (sx != 1. || sy != 1.) {
            stateCode=(state | TYPE_SCALE);
            stateFlag=-1;
        }
        return;
    case TYPE_SCALE:
    // When the product returns to exactly 1 and 1, the scale bit is dropped.
    case TYPE_SCALE | TYPE_TRANSLATION:
        m00 = m00 * sx;
        m11 = m11 * sy;
        if (m00 == 1. && m11 == 1.) {
            state = state & TYPE_TRANSLATION;
            stateCode=(state);
            stateFlag=(state == 0 ? 0 : 1);
        } else {
            stateFlag=-1;
        }
        return;
    case TYPE_SHEAR:
    case TYPE_SHEAR | TYPE_TRANSLATION:
        break;
    // Unknown states throw; the SHEAR|SCALE cases are still reached by their own labels.
    default:
        throwMissingCase();
    case TYPE_SHEAR | TYPE_SCALE:
    case TYPE_SHEAR | TYPE_SCALE | TYPE_TRANSLATION:
        m00 = m00 * sx;
        m11 = m11 * sy;
        break;
    }
    // Shear terms scale by the opposite axis because m01 multiplies y and m10 multiplies x.
    m01 = m01 * sy;
    m10 = m10 * sx;
    if (m01 == 0.0 && m10 == 0.0) {
        // When shear becomes zero, the shear bit gives way to the scale bit, as the diagonal (zero
        // after a quadrant rotation) is then all that is left.
        stateCode=((state - TYPE_SHEAR) | TYPE_SCALE);
    }
    stateFlag=(-1);

    }
 

}
