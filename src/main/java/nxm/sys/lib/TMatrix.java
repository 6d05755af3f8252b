package nxm.sys.lib;

import nxm.sys.inc.Constants;

/** <b>Geometric Transformation Matrix.</b>
   <dl>
      <dt>Title:</dt>       <dd>TMatrix Transformation Matrix</dd>
      <dt>Description:</dt> <dd>Implementation of a 3-D geometric transformation matrix
                                for use in 3-D graphic programs.
                                The matrix is initially set to 'identity'.</dd>
   </dl>
 *
 * @see nxm.sys.inc.Constants
 */
public class TMatrix implements Constants {
//==============================================================================
//     _                 _
//    / \   ___ ___  ___(_) __ _ _ __  ___
//   / _ \ / __/ __|/ __| |/ _` | '_ \/ __|
//  / ___ \\__ \__ \\__ \ | (_| | | | \__ \
// /_/   \_\___/___/|___/_|\__, |_| |_|___/
//                         |___/

/** Rotational axis id value for *azimuth* angular rotation. */
  public static final int AZIM		= 1;
/** Rotational axis id value for *elevation* angular rotation. */
  public static final int ELEV		= 2;
/** Rotational axis id value for *roll* angular rotation. */
  public static final int ROLL	    = 3;
/** Rotational axis id value for *yaw* angular rotation. */
  public static final int YAW 		= 4;
/** Rotational axis id value for *pitch* angular rotation. */
  public static final int PITCH	    = 5;

//==============================================================================
//  ____                              _
// |  _ \ _   _ _ __   ___  ___  __ _| |___
// | |_) | | | | '_ \ / _ \/ __|/ _` | / __|
// |  __/| |_| | | | | (_) \__ \ (_| | \__ \
// |_|    \__,_|_| |_|\___/|___/\__,_|_|___/
//
  // The Vector Transformation Matrix Elements.
  public double a11;
  public double a21;
  public double a31;
  /**
   * Translation term of row 1, so a point maps as x' = a11*x + a12*y + a13*z + b1; the first index
   * of each aRC is its row, as multiply treats them.
   */
  public double b1;
  public double s1;

  public double a12;
  public double a22;
  public double a32;
  public double b2;
  public double s2;

  public double a13;
  public double a23;
  public double a33;
  public double b3;
  public double s3;

  private TMatrix r;

//==============================================================================
//  __  __      _   _               _
// |  \/  | ___| |_| |__   ___   __| |___
// | |\/| |/ _ \ __| '_ \ / _ \ / _` / __|
// | |  | |  __/ |_| | | | (_) | (_| \__ \
// |_|  |_|\___|\__|_| |_|\___/ \__,_|___/

  /** Create an identity matrix. */
    public TMatrix() {
    //Set the matrix to identity.
      identity();
    }

  /** Copy the supplied TMatrix object into this one.
   * @param source TMatrix of same type to be copied into this one.
   */
    public TMatrix(TMatrix source) {
    //Copy the matrix elements.
      copy(source, this);
    }

  /** Reset this matrix to identity form.
   * This method enables the TMatrix object to be
   * reused for different transformation purposes.
   */
    public void identity() {
    //Set the general identity matrix.
    //R1:
      a11 = 1.0;
      a21 = 0.0;
      a31 = 0.0;
      b1  = 0.0;
      s1  = 1.0;
    //R2:
      a12 = 0.0;
      a22 = 1.0;
      a32 = 0.0;
      b2  = 0.0;
      s2  = 1.0;
    //R3:
      a13 = 0.0;
      a23 = 0.0;
      a33 = 1.0;
      b3  = 0.0;
      s3  = 1.0;
    }

  /** This is a special method for translating the zero point
   * of the corresponding coordinate system.
   * That is, the b1, b2 and b3 members are set directly as zero offsets.
   * @param b1b number to be added to each returned x value
   * @param b2b number to be added to each returned y value
   * @param b3b number to be added to each returned z value
   */
    public void offset(double b1b, double b2b, double b3b) {
      // These overwrite, rather than add to, any translation built up by earlier multiply or
      // rotate calls, and the rotational elements are left untouched.
      b1 = b1b;
      b2 = b2b;
      b3 = b3b;
    }

  /**
   * This function uses matrix multiplication to generate a new matrix
   * that represents the existing transformation matrix plus the
   * rotation angle supplied.
   * @param angle double value of rotation angle in degrees.
   * @param axis int value of either AZIM, ELEV, YAW, PITCH or ROLL
   * indicating which axis the rotational angle applies to.
   * @see TMatrix#AZIM
   * @see TMatrix#ELEV
   * @see TMatrix#ROLL
   * @see TMatrix#YAW
   * @see TMatrix#PITCH
   */
    public void rotate(double angle, int axis) {
    //Check for zero angle.
      if (angle == 0.0) {
        // A zero angle would only produce the identity, so the multiplication is skipped and r is
        // neither created nor reset.
        return;
      }

    //Calculate the rotational parameters.
      angle *= (Math.PI / 180.0);
      // For example, 90 degrees gives a sin of 1.0 but a cos of about 6e-17 rather than exactly
      // 0.0, so repeated rotations gather small rounding errors.
      double sin = Math.sin(angle);
      double cos = Math.cos(angle);
    //Prepare rotational Transformation matrix.
      if (r == null) {
        // r is a scratch matrix kept per instance and reset to identity on reuse, so no earlier
        // rotation carries into this one.
        r = new TMatrix();
      }
      else {
        r.identity();
      }

    //Create the specific rotational Transformaton matrix.
      switch(axis) {
      //This is the azimuth or yaw matrix.
        case TMatrix.AZIM :
        case TMatrix.YAW  :
          // Rotates in the x-y plane: at 90 degrees the point (1,0,0) maps to (0,1,0).
          r.a11 =cos;
          r.a12 =-sin;
          r.a21 =sin;
          r.a22 =cos;
          break;
      //This is the elevation matrix.
        case TMatrix.ELEV :
          // Rotates in the x-z plane: at 90 degrees the point (1,0,0) maps to (0,0,1).
          r.a11 =cos;
          r.a13 =-sin;
          r.a31 =sin;
          r.a33 =cos;
          break;
      //This is the roll matrix.
        case TMatrix.ROLL:
          // Rotates in the y-z plane, leaving x unchanged.
          r.a22 =cos;
          r.a23 =-sin;
          r.a32 =sin;
          r.a33 =cos;
          break;
      //This is the pitch matrix.
        case TMatrix.PITCH:
          // Same plane as ELEV with the sine signs swapped, so PITCH at an angle equals ELEV at
          // minus that angle.
          r.a11 =cos;
          r.a13 =sin;
          r.a31 =-sin;
          r.a33 =cos;
          break;
        // An unknown axis leaves r as identity, so the product below leaves this matrix unchanged;
        // otherwise r sits on the left, so the new rotation is applied after the existing
        // transform.
        default:
      }

    //Now change the Transformation Matrix to include this new rotation.
      multiply(r, this, this);
    }

  /** This method multiplies this matrix by the matrix passed as a parameter,
    * and stores the result in this matrix.
    * Notice that it does not change the supplied matrix.
    * @param right TMatrix transformation matrix containing explicit translation
    * and rotation to be multiplied on the left by this matrix.
    */
    public void multiply(TMatrix right) {
    //Multiply the matrix.
      multiply(this, right, this);
    }

  /** This method multiplies the left matrix passed as a parameter by the right matrix,
    * and stores the result in the target matrix.
    * The target matrix can be the same as one of the supplied matrices.
    * That is, left and right are copied before the target matrix is changed
    * so the product matrices can be the same as the target.
    * @param left TMatrix transformation matrix containing explicit translation
    * and rotation to be multiplied on the left by the right matrix.
    * @param right TMatrix transformation matrix containing explicit translation
    * and rotation to be multiplied by the left matrix.
    * @param target TMatrix transformation matrix containing explicit translation
    * and rotation to receive the multiplication result.
    */
    public static void multiply(TMatrix left, TMatrix right, TMatrix target) {
    //Prepare the working matrices.
      if (left == target) {
        // The target is written element by element while both inputs are still being read, so an
        // aliased input must be copied first or later terms would use values already overwritten.
        left = new TMatrix(left);
      }
      if (right == target) {
        right = new TMatrix(right);
      }

    //Multiply the Transformation matrices.
    //Row 1.
      target.a11 = (left.a11 * right.a11) + (left.a12 * right.a21) + (left.a13 * right.a31);
      target.a12 = (left.a11 * right.a12) + (left.a12 * right.a22) + (left.a13 * right.a32);
      target.a13 = (left.a11 * right.a13) + (left.a12 * right.a23) + (left.a13 * right.a33);
      // The product applies right first, then left: its offset is left's rotation of right's
      // offset plus left's own offset. With left a pure shift of b1 = 5 and right a pure shift of
      // b1 = 2, target.b1 = 1*2 + 5 = 7.
      target.b1  = (left.a11 * right.b1)  + (left.a12 * right.b2)  + (left.a13 * right.b3)  + left.b1;
    //Row 2.
      target.a21 = (left.a21 * right.a11) + (left.a22 * right.a21) + (left.a23 * right.a31);
      target.a22 = (left.a21 * right.a12) + (left.a22 * right.a22) + (left.a23 * right.a32);
      target.a23 = (left.a21 * right.a13) + (left.a22 * right.a23) + (left.a23 * right.a33);
      target.b2  = (left.a21 * right.b1)  + (left.a22 * right.b2)  + (left.a23 * right.b3)  + left.b2;
    //Row 3.
      target.a31 = (left.a31 * right.a11) + (left.a32 * right.a21) + (left.a33 * right.a31);
      target.a32 = (left.a31 * right.a12) + (left.a32 * right.a22) + (left.a33 * right.a32);
      target.a33 = (left.a31 * right.a13) + (left.a32 * right.a23) + (left.a33 * right.a33);
      target.b3  = (left.a31 * right.b1)  + (left.a32 * right.b2)  + (left.a33 * right.b3)  + left.b3;
    }

  /** This transposes this matrix in place. */
    public void transpose() {
    //Transpose the matrix to itself.
      transpose(this, this);
    }

  /** This transposes this matrix into the supplied matrix.
   * @param target TMatrix which will receive the transposed elements.
   * @see TMatrix#transpose(TMatrix, TMatrix)
   */
    public void transpose(TMatrix target) {
    //Transpose this matrix into the supplied one.
      transpose(this, target);
    }

  /** This transforms the supplied source matrix by transposing
   * the orienting matrix elements and returns the result
   * to the specified target matrix which can be the same as
   * the source if one wishes to transpose its own elements.
   * All the rotational elements and the offsets
   * of the target are set.
   * @param source TMatrix whose elements are to be transposed when
   * copied into the target matrix.
   * @param target TMatrix which will receive the transposed elements.
   * @see TMatrix#transpose(TMatrix)
   */
   public static void transpose(TMatrix source, TMatrix target) {
     // When source and target are the same, temp holds the first element of each pair so the swap
     // does not lose it.
     double temp;
    //Transpose the rotational elements.
    //
    //Interchange the row/column elements.
      temp         = source.a12;
      // The diagonal is copied too, so a separate target matches the source's a11, a22 and a33.
      target.a11   = source.a11;
      target.a22   = source.a22;
      target.a33   = source.a33;
      target.a12   = source.a21;
      target.a21   = temp;

      temp         = source.a13;
      target.a13   = source.a31;
      target.a31   = temp;

      temp         = source.a32;
      target.a32   = source.a23;
      target.a23   = temp;

    //Transpose the vectors.
      double x = source.b1;
      double y = source.b2;
      double z = source.b3;
      // The offsets were read into locals first because source and target may be the same. They
      // become minus the transposed rotation applied to the old offset, which inverts a pure
      // rotation. The product uses the target's diagonal, which was copied from the source
      // above.
      target.b1 = -(target.a11 * x + target.a12 * y + target.a13 * z);
      target.b2 = -(target.a21 * x + target.a22 * y + target.a23 * z);
      target.b3 = -(target.a31 * x + target.a32 * y + target.a33 * z);
  }

  /** This orients this matrix as the inverse of the current matrix.
   * This occurs by finding the inverse of the current matrix elements.
   */
    public void invert() {
    //Invert the current matrix elements.
      invert(this, this);
    }

  /** This stores the inverse of this matrix into the supplied matrix.
   * @param target TMatrix to receive the inverse of this matrix.
   * @see TMatrix#invert(TMatrix, TMatrix)
   * @see TMatrix#invert()
   */
    public void invert(TMatrix target) {
    //Invert this matrix into the supplied one.
      invert(this, target);
    }

  /** This stores the inverse of the source matrix into the target matrix.
   * The source and target may be the same matrix.
   * @param source TMatrix to be inverted.
   * @param target TMatrix to receive the inverted elements.
   * @see TMatrix#invert(TMatrix)
   * @see TMatrix#invert()
   */
    public static void invert(TMatrix source, TMatrix target) {
    //Set up a working matrix in the event that source and target are the same.
      if (source == target) {
        source = new TMatrix(source);
      }

    //Find the inverse of the matrix elements.
    //Find each element of the matrix.
      double det;

      // Each element is a cofactor of source, laid out transposed, which gives the adjugate.
      target.a11 = (source.a22  * source.a33) - (source.a23 * source.a32);
      target.a12 =-((source.a12  * source.a33) - (source.a13 * source.a32));
      target.a13 = (source.a12  * source.a23) - (source.a13 * source.a22);

      target.a21 =-((source.a21  * source.a33) - (source.a23 * source.a31));
      target.a22 = (source.a11  * source.a33) - (source.a13 * source.a31);
      target.a23 =-((source.a11  * source.a23) - (source.a13 * source.a21));

      target.a31 = (source.a21  * source.a32) - (source.a22 * source.a31);
      target.a32 =-((source.a11  * source.a32) - (source.a12 * source.a31));
      target.a33 = (source.a11  * source.a22) - (source.a12 * source.a21);

    //Find the determinate.
      det = source.a11 * target.a11 + source.a12 * target.a21 + source.a13 * target.a31;
    //Invert the determinate.
      if (det != 0.0) {
        // A singular matrix leaves det at 0.0, so the rotational elements and offsets all become
        // zero instead of an exception being thrown. For a uniform scale of 2 on the diagonal, det
        // is 8 and the a11 cofactor is 4, so a11 becomes 0.5.
        det = 1.0 / det;
      }

    //Divide the adjoint by the determinate to result in the inverted matrix.
      target.a11 *= det;
      target.a12 *= det;
      target.a13 *= det;

      target.a21 *= det;
      target.a22 *= det;
      target.a23 *= det;

      target.a31 *= det;
      target.a32 *= det;
      target.a33 *= det;

    //Transpose the vectors...
      double x = source.b1;
      double y = source.b2;
      double z = source.b3;
      // Offsets become minus the inverted rotation applied to the old offset, so a point mapped
      // forward and then through the target returns to itself.
      target.b1 = -(target.a11 * x + target.a12 * y + target.a13 * z);
      target.b2 = -(target.a21 * x + target.a22 * y + target.a23 * z);
      target.b3 = -(target.a31 * x + target.a32 * y + target.a33 * z);
    }

  /** Copies this matrix to itself. */
    public void copy()
    {
      // Copying a matrix onto itself leaves every element unchanged.
      copy(this, this);
   }

  /** Copies this matrix into the supplied matrix.
   * @param target TMatrix to be set to this matrix.
   */
    public void copy(TMatrix target)
    {
      copy(this, target);
   }

  /** This method copies the source matrix into the target matrix.
   * @param source TMatrix to be copied into the target matrix.
   * @param target TMatrix to be set to the source matrix.
   */
    public static void copy(TMatrix source, TMatrix target)
    {
    //Copy the individual matrix elements.
      target.a11 = source.a11;
      target.a21 = source.a21;
      target.a31 = source.a31;
      target.b1  = source.b1;
      target.s1  = source.s1;
    //R2:
      target.a12 = source.a12;
      target.a22 = source.a22;
      target.a32 = source.a32;
      target.b2  = source.b2;
      target.s2  = source.s2;
    //R3:
      target.a13 = source.a13;
      target.a23 = source.a23;
      target.a33 = source.a33;
      target.b3  = source.b3;
      target.s3  = source.s3;
   }

}//end of TMatrix

//==============================================================================
//                                                                   End of File
//------------------------------------------------------------------------------
