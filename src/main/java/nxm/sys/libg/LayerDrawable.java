package nxm.sys.libg;

import java.util.Arrays;

import nxm.sys.inc.Drawable;
import nxm.sys.lib.Table;

/** LayerDrawable keep an array of Layer or Feature objects
 */
public class LayerDrawable extends Layer
{
// LayerDrawable Locals
private	Drawable[]	drawables;		// Layers or Features
private	int		numDrawables = 0;	// number of drawables in array
private static int DEFAULT_SIZE = 16;
private static float GROWTH_FACTOR = 2.0f;
// init the LayerDrawable constructor
public LayerDrawable()
{
	super();
	drawables = new Drawable[DEFAULT_SIZE];
}

// DrawableLayer's data range (minimum of all data in package))
@Override
public int getData(int artifact)
{
	if(numDrawables == 0 || drawables == null) return 0;
// The result starts at 3 and becomes the smallest non-negative value reported by any child Layer.
// Any Feature forces it to 0.
int	ncount, ret_valTC = 3;
    for(int i=0; i<numDrawables; i++)
    {
    Drawable dr = drawables[i];
    if(dr instanceof Feature) ret_valTC = 0;
    if(dr instanceof Layer)
    { Layer la = (Layer) dr;
      ncount = la.getData(artifact);
      if(ncount>=0 && ncount<ret_valTC) ret_valTC = ncount;
    }
    }
    return ret_valTC;
}
	
// draw the LayerDrawable
@Override
public void draw(int how) 
{
	needRefresh = false;
	if(numDrawables == 0 || drawables == null) return;
	for(int i=0; i<numDrawables; i++)
	{
        drawables[i].draw(how);
    }
}

// add Drawable to the LayerDrawable's list of drawables
public void addDrawable(Drawable dr)
{
	if(drawables == null) drawables = new Drawable[DEFAULT_SIZE];
	// The array grows before it would overflow, doubling each time: 16, 32, 64 and so on.
	if((numDrawables + 1) > drawables.length)
			increaseDrawablesSize();
	drawables[numDrawables++] = dr;
	needRefresh = true;
}
	
// re-allocate drawable array
private void increaseDrawablesSize()
{
int	nlen = drawables.length;
Drawable[] done;
	nlen = (int)(((float)nlen) * GROWTH_FACTOR);
	done = new Drawable[nlen];
	System.arraycopy(drawables, 0, done, 0, numDrawables);
	drawables = done;
}
	
// remove a drawable based on name
public boolean removeDrawable(String drwName)
{
	if(drawables == null || numDrawables == 0) return false;
	for(int i=0; i<numDrawables; i++)
	{
	Drawable drB = drawables[i];
		// The name "*" matches the first entry. Each call removes only one drawable.
		if(drwName.equalsIgnoreCase(drB.getName()) ||
		   drwName.equals("*"))
				return removeDrawable(i);
	}
	return false;
}
	
// remove a drawable based on Drawable
public boolean removeDrawable(Drawable drA)
{
	if(drawables == null || numDrawables == 0) return false;
	for(int i=0; i<numDrawables; i++)
	{
	Drawable drB = drawables[i];
		if(drA == drB) return removeDrawable(i);
	}
	return false;
}

// remove a layer drawable based on zLayer index
public boolean removeDrawable(int drwNumber)
{
	if(drwNumber < 0 || drwNumber >= numDrawables) return false;
				
	// The tail is shifted down over the removed slot. The last slot keeps its old reference, which
	// is harmless because only entries below numDrawables are read.
	System.arraycopy(drawables, 
		drwNumber + 1,
		drawables,
		drwNumber,
		drawables.length - 1 - drwNumber);
	numDrawables--;
	needRefresh = true;
	return true;
}

// create Drawables List
// List type can be "FEATURES", "LAYERS" or Default (cat of both)
public Table getDrawables(String type, boolean getNames)
{
	if(numDrawables == 0 || drawables == null || drawables.length == 0) return null;

int	indx = 0;
	type = type.toUpperCase(); 
	// Any other type lists both kinds. In that case every non-Layer is keyed FEAT_ even if it is
	// not a Feature.
	if(type.startsWith("FEAT")) indx = 1;
		else if(type.startsWith("LAY")) indx = 2;
String	drKey;
int	ftIndx = 0;
int	layIndx = 0;
	Table drawLst = new Table();
	for(int i=0; i<numDrawables; i++)
	{
		drKey = null;
		Drawable dr = drawables[i];
		if(indx == 0)
		{
			if(dr instanceof Layer) drKey = "LAY_" + layIndx++;
				else drKey = "FEAT_" + ftIndx++;
		} else {
			if(indx == 1)
			{
				if(dr instanceof Feature) drKey = "FEAT_" + ftIndx++;
			} else {
				if(dr instanceof Layer) drKey = "LAY_" + layIndx++;
			}
		}
		
		// Keys are numbered separately per kind, as in LAY_0, LAY_1, FEAT_0, in list order.
		if(drKey!=null) if(getNames == true) drawLst.put(drKey, dr.getName());
				else drawLst.put(drKey, dr);
	}
	return drawLst;
}

public Drawable[] getDrawables(){
	// Only the live entries are copied, so callers can't change the internal array.
	return Arrays.copyOf(drawables, numDrawables);
}

}//end LayerDrawable
