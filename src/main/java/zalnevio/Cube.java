/*
 * A BranchGroup that holds one coloured box inside its own TransformGroup and records its grid
 * place I, J and a sequence number Num. The constructor derives Num from the grid place, then Init
 * builds the box, textured from a resource named after Num when one exists, and compiles the
 * group. Positions passed to MoveTo and SetTo and returned by GetX and GetY are in hundredths of
 * scene units, the same scale as Size.
 */
package zalnevio;

import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.image.TextureLoader;

import java.awt.Container;
import java.net.URL;
import java.util.Random;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

public class Cube extends BranchGroup {

	private int Num;
	private int Size;
	public float Left;
	public float Right;
	public float Top;
	public float Bottom;
	public int I;
	public int J;

	private String Res;
	
	private TransformGroup ObjTr;

	public Cube(int I, int J, int Size, int MaxI, String Res) {
		super();
		
		this.I = I;
		this.J = J;
		this.Size = Size;
		this.Res = Res;
		
		// Row-major numbering from 1: with MaxI 3, cell I 2, J 1 gets 1 * 4 + 2 + 1 = 7.
		Num = J * (MaxI + 1) + I + 1;
		
		Init();
	}

	public int GetNum() { return Num; }
	public int GetI() { return I; }
	public int GetJ() { return J; }
	public void SetI(int dt) { I = dt; }
	public void SetJ(int dt) { J = dt; }
	
	public float GetX() {
		Transform3D Pos = new Transform3D();
		
		ObjTr.getTransform(Pos);
		Vector3f Vec = new Vector3f();
		Pos.get(Vec);
		
		// Converts back to hundredths and truncates toward zero at four decimals: x 0.123456 gives
		// 123456 / 10000 = 12.3456.
		return (float)((int)(Vec.x * 1000000)) / 10000;
	}

	public float GetY() {
		Transform3D Pos = new Transform3D();
		
		ObjTr.getTransform(Pos);
		Vector3f Vec = new Vector3f();
		Pos.get(Vec);
		
		return (float)((int)(Vec.y * 1000000)) / 10000;
	}

	public boolean equals(Cube Tmp) {
		// Identity rests on Num alone; position and the current I, J are not compared.
		if(Tmp == null || Tmp.GetNum() != Num) return false;
		
		return true;
	}

	private void Init() {
		// Capabilities must be set before compile and before the group goes live, or Java 3D
		// refuses the matching operations later.
		setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		setCapability(BranchGroup.ALLOW_DETACH);
		setCapability(BranchGroup.ENABLE_PICK_REPORTING);
		setCapability(BranchGroup.ENABLE_COLLISION_REPORTING);
		setCapability(BranchGroup.ALLOW_COLLISION_BOUNDS_READ);
		
		Random rand = new Random();

		// Size / 100 is the half-extent of the Box, so the cube's side is 2 * Size hundredths.
		ObjTr = CreateCube((float)Size / 100, 0x7F000000 | rand.nextInt(0xFFFFFF));
		
		addChild(ObjTr);
		
		compile();
		
		Left = 0;
		Right = 0;
		Top = 0;
		Bottom = 0;
	}

	private TransformGroup CreateCube(float sz, int Col) {
		
        Appearance app = new Appearance();
        Box Obj = null;
        Color3f black = new Color3f(0.f, 0.f, 0.f);
        Color3f specular = new Color3f(0.9f, 0.9f, 0.9f);
        // The low byte of Col becomes red, the middle byte green and the high colour byte blue;
        // the 0x7F top byte is not read.
        Color3f color  = new Color3f((float)(0x0000FF & Col)/255, (float)((0x00FF00 & Col) >> 8)/255, (float)((0xFF0000 & Col) >> 16)/255);

        Material material = new Material(color, black, color , specular, 25.0f);
        material.setLightingEnable(true);
        app.setMaterial(material);



        
		// The texture comes from the resource path Res + "pic<Num>.jpg"; without it the box is
		// untextured and is built without texture coordinates.
		String Tmp = Res + (String.format("pic%d.jpg", Num));
		URL PicURL = getClass().getResource(Tmp );
		if(PicURL != null) {

			TextureLoader loader = new TextureLoader(PicURL, "RGBA", new Container());
			Texture texture = loader.getTexture();

			TextureAttributes texAttr = new TextureAttributes();
			
			app.setTexture(texture);
			app.setTextureAttributes(texAttr);
			
			int PrFl = Box.GENERATE_NORMALS | Box.GENERATE_TEXTURE_COORDS;
			Obj = new Box(sz, sz, sz, PrFl, app);
		}
		else {
			Obj = new Box(sz, sz, sz, app);
		}
		
        TransformGroup ObjTrans = new TransformGroup();
        
//		Получаем право доступа к преобразованию
        
        ObjTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        	         
		Transform3D Tr = new Transform3D();
		Tr.setTranslation(new Vector3f(0.0f, 0.0f, 0.000f));
		ObjTrans.setTransform(Tr);
        
      	ObjTrans.addChild(Obj);
		
		return ObjTrans;
	}
	
	void MoveTo(float x, float y, float z) {
		Transform3D Tr = new Transform3D();
		Tr.setTranslation(new Vector3f(x / 100, y / 100, z / 100));
		
		Transform3D pos = new Transform3D();
		ObjTr.getTransform(pos);
		
		// The translation is multiplied onto the current transform, so repeated calls add up:
		// MoveTo(50, 0, 0) shifts x by 0.5 scene units.
		pos.mul(Tr);
		
		ObjTr.setTransform(pos);
	}
	
	void SetTo(float x, float y, float z) {
		
		Transform3D pos = new Transform3D();
		
		// Replaces the whole transform, unlike MoveTo which adds to it.
		pos.setTranslation(new Vector3f(x / 100, y / 100, z / 100));
		
		ObjTr.setTransform(pos);
	}

	Transform3D GetTrans()
	{
		Transform3D pos = new Transform3D();
		
		ObjTr.getTransform(pos);

		return pos;
	}

	void setEmpty() {
		// 2 * Size is the box's full side in the hundredth units used by MoveTo and SetTo.
		Left = Size * 2;
		Right = Size * 2;
		Top = Size * 2;
		Bottom = Size * 2;
	}
	
}
