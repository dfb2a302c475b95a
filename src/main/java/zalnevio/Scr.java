/*
 * Runs a 4x4 sliding-tile puzzle inside a Swing frame, with the tiles drawn as cubes in a Java 3D
 * scene sitting in a wooden tray in front of a textured backdrop. initComponents builds the scene
 * graph and control panel, and InitGame fills the tray with a solved board for the selected
 * variant and loads that variant's record table. Mouse picking through FindObj selects a cube.
 * MoveObj, or the Right/Left/Up/Down step methods, then move it into the single empty cell while
 * CubeDt, CurI and CurJ track the logical board. ChangeAction shuffles the board and starts a
 * half-second timer; TimeShow updates the clock and calls Check on each tick, and on success Win
 * updates the ten-entry table that LoadHiScr and SaveHiScr keep in a per-variant text file.
 */
package zalnevio;

import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.image.TextureLoader;
import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.picking.PickResult;
import com.sun.j3d.utils.picking.PickTool;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Random;
import java.util.Vector;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.Material;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

/**
 * The frame owns both the Swing controls and the 3D board; every piece of game state lives in the
 * fields below and is changed only on the event paths wired up in initComponents.
 */
public class Scr extends JFrame {
    
    /**
     * Half the width of a cube slot in board units. Slot centres are 2*Size apart, so with 15 they
     * sit at -45, -15, 15 and 45 on each axis, and the walls are at plus or minus 60.
     */
    private static int Size = 15;
    /**
     * Highest column index, so the board has MaxI+1 = 4 columns.
     */
    private static int MaxI = 3;
    /**
     * Highest row index, so the board has MaxJ+1 = 4 rows.
     */
    private static int MaxJ = 3;
    
    /**
     * Size expressed in hundredths, 0.15, which gives the tray built in CreateBox the same
     * proportions as the cube grid.
     */
    private float fSize = Size/100f;
    /**
     * Parent of the tray and every cube. The view actions rotate it, and cubes are attached to and
     * detached from it while the scene is live.
     */
    private TransformGroup seeTrans;
    /**
     * Indexed [column][row], with column 0 at the left and row 0 at the top. After InitGame
     * exactly one entry is null, and that null entry is the empty cell.
     */
    private Cube[][] CubeDt = new Cube[MaxI+1][MaxJ+1];
    private PickCanvas pickCanvas;
    /**
     * Slot of the cube last picked by FindObj. The step methods move that cube and update these
     * indices when it crosses into the neighbouring slot.
     */
    private int CurI;
    private int CurJ;
    /**
     * Set for the length of one step method; a call that finds it set returns without moving
     * anything.
     */
    private boolean BusyFl;
    /**
     * True from the shuffle in ChangeAction until TimeShow detects a solved board; PauseAction
     * ignores clicks while it is false.
     */
    private boolean GameFl;
    /**
     * Records sorted by ascending time, at most ten. It stays null until the first InitGame.
     */
    private Vector <Record> HiScrDt;
    private JEditorPane InfHtml;
    private JEditorPane InfHtml2;
    private JScrollPane HtmlSc2;
    private JComboBox GType;
    private JLabel TimeLb;
    private Timer Tm;
    private ActPnl APnl;
    /**
     * While the clock runs this is the start instant in milliseconds, so elapsed time is now minus
     * StrTime. While paused it holds the elapsed milliseconds instead.
     */
    private long StrTime;
    /**
     * Absolute path of the record file for the current variant.
     */
    private String HiScrFl;
    private BranchGroup scene;
    
    /**
     * Creates new form Scr
     */
    public Scr () {
        // Must run first, because it creates GType, Tm, seeTrans and the HTML panes that initState
        // and InitGame use.
        initComponents ();
        // Null makes the first InitGame skip SaveHiScr, so a stored table is not overwritten by an
        // empty one.
        HiScrDt = null;
        initState ();
        // Detaches any cubes already on seeTrans, so the InitGame below does not add a second set.
        DeleteAll ();
        InitGame ();
    }
    
    /**
     * Detaches each cube from seeTrans and nulls its slot, leaving all of CubeDt empty. Null slots
     * are skipped, so a second call changes nothing.
     */
    void DeleteAll () {
        for (int j = 0; j <= MaxJ; j++) {
            for (int i = 0; i <= MaxI; i++) {
                if (CubeDt[i][j] != null) {
                    seeTrans.removeChild (CubeDt[i][j]);
                    CubeDt[i][j] = null;
                }
            }
        }
    }
    
    /**
     * Resets the board to the solved layout for the selected variant, stops the clock, and swaps
     * in that variant's record table. Cube resources are looked up under the variant's folder.
     */
    void InitGame () {
        // This index selects both the resource folder in Res and the record file name. It relies
        // on initState adding exactly three items in the same order as Res.
        int Type = GType.getSelectedIndex ();
        String [] Res = {"classic/", "alphabet/", "profit/"};
        Cube Dt = null;
        // The description page is optional. If the resource is missing, the pane keeps whatever it
        // showed before.
        URL Desc = getClass().getResource ("/zalnevio/" + 
                                           Res[Type] + "desc.html");
        if (Desc != null) {
            try {
                InfHtml.setPage (Desc);
            } catch (IOException ex) {
                ex.printStackTrace ();
            }
        }
        // The second page decides whether the west panel is shown at all.
        Desc = getClass().getResource ("/zalnevio/" + 
                                       Res[Type] + "desc2.html");
        if (Desc != null) {
            try {
                InfHtml2.setPage (Desc);
                HtmlSc2.setVisible (true);
                // pack resets the frame to its preferred size, which would cancel a maximized
                // state, so the extended state is saved before pack and restored after it.
                int St = getExtendedState ();
                pack ();
                setExtendedState (St);
            } catch (IOException ex) {
                ex.printStackTrace ();
                HtmlSc2.setVisible (false);
                int St = getExtendedState ();
                pack ();
                setExtendedState (St);
            }
        } else {
            HtmlSc2.setVisible (false);
            int St = getExtendedState ();
            pack ();
            setExtendedState (St);
        }
        int k = 0;
        // Creates cubes in row-major order and places each at its slot centre. For example, i=2
        // and j=1 give x = -45 + 60 = 15 and y = 45 - 30 = 15.
        for (int j = 0; j <= MaxJ; j++) {
            for (int i = 0; i <= MaxI; i++) {
                Dt = new Cube (i, j, Size, MaxI, "/zalnevio/" + Res[Type]);
                Dt.MoveTo (-Size * MaxI + Size * 2 * i, 
                         Size * MaxJ - Size * 2 * j, 0f);
                seeTrans.addChild (Dt);
                CubeDt[i][j] = Dt;
            }
        }
        // Removing the bottom-right cube leaves the empty cell at [MaxI][MaxJ], so the new board
        // is already solved until ChangeAction shuffles it.
        seeTrans.removeChild (CubeDt[MaxI][MaxJ]);
        CubeDt[MaxI][MaxJ] = null;
        CurI = 0;
        CurJ = 0;
        BusyFl = false;
        GameFl = false;
        // Only ChangeAction restarts the clock.
        Tm.stop ();
        // Writes out the previous variant's table before the field is replaced by the new
        // variant's.
        if (HiScrDt != null) SaveHiScr ();
        HiScrDt = new Vector <Record> ();
        // For example, variant 1 uses HiScr1.dt in the working directory.
        HiScrFl = String.format ("HiScr%d.dt", Type);
        HiScrFl = System.getProperty ("user.dir", "") + File.separator + HiScrFl;
        LoadHiScr ();
    }
    
    /**
     * The item order must match the Res array in InitGame, since the selected index is used
     * directly to pick the resources.
     */
    private void initState () {
        GType.addItem ("Классика");
        GType.addItem ("Любим покупателей");
        GType.addItem ("Контролируем прибыль");
        GType.setSelectedIndex (0);
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents () {
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        this.setTitle("Нордика: Игра Мерчендайзер");
        this.setLayout(new java.awt.BorderLayout());
        
        // Asks Java 3D for a graphics configuration it can render into; the Canvas3D is built from
        // it.
        GraphicsConfiguration config
                = SimpleUniverse.getPreferredConfiguration ();

        Canvas3D GrConv = new Canvas3D (config);
        this.add (GrConv, BorderLayout.CENTER);
        SimpleUniverse u = new SimpleUniverse (GrConv);
        u.getViewingPlatform().setNominalViewingTransform ();
        // Limits rendering to at most one frame every 5 milliseconds.
        u.getViewer().getView().setMinimumFrameCycleTime (5);
      
        BranchGroup light = createLight ();
        u.addBranchGraph (light);
        
        BranchGroup BackG = CreateBack ();
        u.addBranchGraph (BackG);
        
        // These capabilities let the board be rotated and let cubes be added and removed after the
        // graph is live and compiled.
        seeTrans = new TransformGroup ();
        seeTrans.setCapability (TransformGroup.ALLOW_TRANSFORM_WRITE);
        seeTrans.setCapability (TransformGroup.ALLOW_TRANSFORM_READ);
        seeTrans.setCapability (TransformGroup.ALLOW_CHILDREN_EXTEND);
        seeTrans.setCapability (TransformGroup.ALLOW_CHILDREN_WRITE);
        
        // Half extents in scene units: 0.6 across and up, matching the 4-by-4 grid, 0.15 deep, and
        // wall thickness 0.004.
        BranchGroup Fld = CreateBox (fSize * (MaxI+1), fSize, 
                                     fSize * (MaxJ+1), 0.004f);
        seeTrans.addChild (Fld);
        Transform3D NewPos = new Transform3D ();
        // The board starts turned 17 degrees about the y axis.
        NewPos.rotY (17 * Math.PI / 180);
        MakeTrans (NewPos);
        
        // Both behaviours receive this frame and use a default BoundingSphere, of radius 1 at the
        // origin, as their scheduling bounds.
        MouseProc MsPr = new MouseProc (this);
        MsPr.setSchedulingBounds (new BoundingSphere ());
        
        ScrMouseProc ScrMsPr = new ScrMouseProc (this
                        );
        ScrMsPr.setSchedulingBounds (new BoundingSphere ());

        scene = new BranchGroup ();
        scene.setCapability (BranchGroup.ALLOW_CHILDREN_EXTEND);
        scene.setCapability (BranchGroup.ALLOW_CHILDREN_WRITE);
        scene.addChild (seeTrans);
        scene.addChild (MsPr);
        scene.addChild (ScrMsPr);
        // Compiling happens before the graph goes live; the capabilities set above keep seeTrans
        // editable afterwards.
        scene.compile ();
        u.addBranchGraph (scene);
        // Picks are tested against the real geometry of the scene, not just the bounds, so clicks
        // near a cube's edge resolve to the correct cube.
        pickCanvas =  new PickCanvas (GrConv, scene);
        pickCanvas.setMode (PickTool.GEOMETRY);
        
        APnl = new ActPnl (seeTrans);
        this.add (APnl, BorderLayout.EAST);
        JPanel jPl1 = new JPanel ();
        jPl1.setLayout (new GridBagLayout ());
        APnl.add (jPl1, BorderLayout.CENTER);
        // Grid rows are: 0 new game, 1 clock, 2 pause, 3 and 4 variant chooser, 5 and 6
        // description, 7 record table. Only the description row takes extra height.
        GridBagConstraints GBc = new GridBagConstraints ();
        GBc.insets = (new Insets (0, 5, 0, 5));
        GBc.weighty = 0.0;
        GBc.weightx = 0.0;
        GBc.gridheight = 1;
        GBc.gridwidth = 1;
        GBc.anchor = GridBagConstraints.CENTER;
        GBc.fill = GridBagConstraints.NONE;
        GBc.gridx = 0;
        GBc.gridy = 0;
        
        GBc.fill = GridBagConstraints.HORIZONTAL;
        GBc.weightx = 1.0;
        JButton bTmp = new JButton ("Новая игра");
        bTmp.addActionListener (new java.awt.event.ActionListener () {
            @Override
            public void actionPerformed (java.awt.event.ActionEvent evt) {
                ChangeAction (evt);
            }
        });
        jPl1.add (bTmp, GBc);
        
        GBc.gridy = 2;
        bTmp = new JButton ("Пауза");
        bTmp.addActionListener (new java.awt.event.ActionListener () {
            @Override
            public void actionPerformed (java.awt.event.ActionEvent evt) {
                PauseAction (evt);
            }
        });
        jPl1.add (bTmp, GBc);
        
        GBc.fill = GridBagConstraints.NONE;
        GBc.weightx = 0.0;
        GBc.gridy = 1;
        TimeLb = new JLabel ("00:00:00");
        TimeLb.setFont (new java.awt.Font ("Tahoma", Font.BOLD, 25));
        jPl1.add (TimeLb, GBc);
        
        // The 500 ms tick drives both the clock display and the solved check, so a win is noticed
        // within half a second.
        int delay = 500; //milliseconds
        ActionListener taskPerformer = new ActionListener () {
            public void actionPerformed (ActionEvent evt) {
                TimeShow (evt);
            }
        };
        // Tm must exist before GType is filled, because the InitGame triggered by a selection
        // change calls Tm.stop.
        Tm = new Timer (delay, taskPerformer);
        
        GBc.gridy = 3;
        GBc.insets.top = 15;
        jPl1.add (new JLabel ("Вариант игры"), GBc);
        GBc.gridy = 4;
        GBc.insets.top = 0;
        GBc.fill = GridBagConstraints.HORIZONTAL;
        GBc.weightx = 1.0;
        GType = new JComboBox <String> ();
        jPl1.add (GType, GBc);
        // Selection changes go through GTypeAction, which rebuilds the board for the new variant.
        GType.addActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent evt) {
                GTypeAction (evt);
            }
        });
        
        GBc.gridy = 5;
        GBc.insets.top = 15;
        GBc.fill = GridBagConstraints.NONE;
        GBc.weightx = 0.0;
        jPl1.add (new JLabel ("Описание игры"), GBc);
        
        GBc.gridy = 6;
        GBc.insets.top = 0;
        GBc.fill = GridBagConstraints.BOTH;
        GBc.weighty = 1.0;
        GBc.weightx = 1.0;
        InfHtml = new JEditorPane ();
        InfHtml.setEditable (false);
        InfHtml.setPreferredSize (new Dimension (200, 100));
        JScrollPane HtmlSc = new JScrollPane (InfHtml);
        jPl1.add (HtmlSc, GBc);
        
        GBc.gridy = 7;
        GBc.insets.top = 0;
        GBc.fill = GridBagConstraints.HORIZONTAL;
        GBc.weighty = 0.0;
        GBc.weightx = 1.0;
        bTmp = new JButton ("Таблица рекордов");
        bTmp.addActionListener (new java.awt.event.ActionListener () {
            @Override
            public void actionPerformed (java.awt.event.ActionEvent evt) {
                HiScrAction (evt);
            }
        });
        jPl1.add (bTmp, GBc);
        
        // With EXIT_ON_CLOSE, this listener runs before the frame exits, so the record table is
        // saved on close.
        addWindowListener (new java.awt.event.WindowAdapter () {
            @Override
            public void windowClosing (java.awt.event.WindowEvent evt) {
                formWindowClosing (evt);
            }
        });
        InfHtml2 = new JEditorPane ();
        InfHtml2.setEditable (false);
        InfHtml2.setPreferredSize (new Dimension (200, 100));
        HtmlSc2 = new JScrollPane (InfHtml2);
        HtmlSc2.setVisible (false);
        // The west panel stays hidden until InitGame finds a second description for the selected
        // variant.
        this.add (HtmlSc2, BorderLayout.WEST);
        
    }
    
    /**
     * A white directional light plus white ambient light. Their 100-unit bounds cover the whole
     * scene.
     */
    private BranchGroup createLight () {
        BranchGroup objRoot = new BranchGroup ();

        BoundingSphere bounds =
                  new BoundingSphere (new Point3d (0.0,0.0,0.0), 100.0);

        Color3f light1Color = new Color3f (1.0f, 1.0f, 1.0f);
        Vector3f light1Direction  = new Vector3f (4.0f, -7.0f, -12.0f);
        DirectionalLight light = new DirectionalLight (light1Color, 
                                                       light1Direction);
        light.setInfluencingBounds (bounds);
        objRoot.addChild (light);

        Color3f ambientColor = new Color3f (1.0f, 1.0f, 1.0f);
        AmbientLight ambientLightNode = new AmbientLight (ambientColor);
        ambientLightNode.setInfluencingBounds (bounds);
        objRoot.addChild (ambientLightNode);
        
        return objRoot;
    }
    
    /**
     * Builds a textured quad 5.34 by 4 units at z = -2.5, behind the board. Vertices run
     * counter-clockwise from bottom-left, so the front face points at the viewer, and each corner
     * takes the matching texture corner.
     */
    private BranchGroup CreateBack () {
        Color3f black = new Color3f (0.0f, 0.0f, 0.0f);
        Color3f color = new Color3f (0.6f, 0.6f, 0.6f);
        Color3f specular = new Color3f (0.9f, 0.9f, 0.9f);
        Material material = new Material (color, black, color, specular, 25.0f);
        material.setLightingEnable (true);

        URL TexURL = getClass().getResource ("Back.jpg");
        TextureLoader loader = new TextureLoader (TexURL, "RGBA", 
                new Container ());
        Texture texture = loader.getTexture ();

        Appearance app = new Appearance();
        app.setMaterial (material);
        app.setTexture (texture);

        QuadArray Dt;
        Dt = new QuadArray (4, 
                QuadArray.COORDINATES | QuadArray.NORMALS
                | QuadArray.TEXTURE_COORDINATE_2);

        float[] Pnt = new float[3];
        Pnt[0] = -2.67f; Pnt[1] = 2f; Pnt[2] = -2.5f;
        Dt.setCoordinate (3, Pnt);
        Pnt[0] = 2.67f; Pnt[1] = 2f; Pnt[2] = -2.5f;
        Dt.setCoordinate (2, Pnt);
        Pnt[0] = 2.67f; Pnt[1] = -2.0f; Pnt[2] = -2.5f;
        Dt.setCoordinate (1, Pnt);
        Pnt[0] = -2.67f; Pnt[1] = -2.0f; Pnt[2] = -2.5f;
        Dt.setCoordinate (0, Pnt);
        Dt.setTextureCoordinate (0, 1, new TexCoord2f (1.0f, 0.0f));
        Dt.setTextureCoordinate (0, 2, new TexCoord2f (1.0f, 1.0f));
        Dt.setTextureCoordinate (0, 3, new TexCoord2f (0.0f, 1.0f));
        Dt.setTextureCoordinate (0, 0, new TexCoord2f (0.0f, 0.0f));
        Shape3D shape = new Shape3D (Dt, app);

        TransformGroup TrGr = new TransformGroup ();
        TrGr.addChild (shape);

        BranchGroup BrGr = new BranchGroup ();
        BrGr.addChild (TrGr);
        return BrGr;
    }
    
    /**
     * Builds an open tray from five thin boxes: bottom, left, right, top and back. Every size
     * given to Box is a half extent. Walls sit at y = ±(vHi+vTh), at x = ±(vLn+vTh), and at z =
     * -(vWd+vTh), so they lie just outside the playing area.
     */
    private BranchGroup CreateBox (float vLn, float vWd, float vHi, 
                                   float vTh) {
        Color3f black = new Color3f (0.0f, 0.0f, 0.0f);
        Color3f color = new Color3f (0.8f, 0.8f, 0.0f);
        Color3f specular = new Color3f (0.9f, 0.9f, 0.9f);
        Material material = new Material (color, black, color, specular, 25.0f);
        material.setLightingEnable (true);

        URL WoodURL;
        WoodURL = getClass().getResource ("wood1.jpg");
        
        TextureLoader loader = new TextureLoader (WoodURL, "RGBA", 
                new Container ());
        Texture texture = loader.getTexture ();
        
        TextureAttributes texAttr = new TextureAttributes ();
        // MODULATE multiplies the wood texture by the lit material colour, so the lights still
        // shade the tray.
        texAttr.setTextureMode (TextureAttributes.MODULATE);

        Appearance app = new Appearance();
        app.setMaterial (material);
        app.setTexture (texture);
        app.setTextureAttributes (texAttr);

        int PrFl;
        // Box primitives need generated normals for lighting and generated texture coordinates for
        // the wood image.
        PrFl = Primitive.GENERATE_TEXTURE_COORDS 
                | Primitive.GENERATE_NORMALS;
        
        TransformGroup objTrans = new TransformGroup ();
        objTrans.setCapability (TransformGroup.ALLOW_TRANSFORM_WRITE);
        objTrans.setCapability (TransformGroup.ALLOW_CHILDREN_EXTEND);
        objTrans.setCapability (TransformGroup.ALLOW_CHILDREN_WRITE);
        
        
        Transform3D partVec = new Transform3D ();
        partVec.setTranslation (new Vector3f (0f, -vHi + -vTh, 0f));
        TransformGroup partTrans = new TransformGroup ();
        Box Obj = new Box (vLn, vTh, vWd, PrFl, app);
        partTrans.addChild (Obj);
        partTrans.setTransform (partVec);
        objTrans.addChild (partTrans);

        partVec = new Transform3D ();
        partVec.setTranslation (new Vector3f (-vLn + -vTh, 0f, 0f));
        partTrans = new TransformGroup ();
        // The side walls extend by 2*vTh so they cover the corners where they meet the top and
        // bottom walls.
        Obj = new Box (vTh, vHi + vTh * 2f, vWd, PrFl, app);
        partTrans.addChild (Obj);
        partTrans.setTransform (partVec);
        objTrans.addChild (partTrans);
        
        partVec = new Transform3D ();
        partVec.setTranslation (new Vector3f (vLn + vTh, 0f, 0f));
        partTrans = new TransformGroup ();
        Obj = new Box (vTh, vHi + vTh * 2f, vWd, PrFl, app);
        partTrans.addChild (Obj);
        partTrans.setTransform (partVec);
        objTrans.addChild (partTrans);

        partVec = new Transform3D ();
        partVec.setTranslation (new Vector3f (0f, vHi + vTh, 0f));
        partTrans = new TransformGroup ();
        Obj = new Box (vLn, vTh, vWd, PrFl, app);
        partTrans.addChild (Obj);
        partTrans.setTransform (partVec);
        objTrans.addChild (partTrans);

        partVec = new Transform3D ();
        partVec.setTranslation (new Vector3f (0f, 0f, -vWd + -vTh));
        partTrans = new TransformGroup ();
        Obj = new Box (vLn + vTh * 2f, vHi + vTh * 2f, vTh, PrFl, app);
        partTrans.addChild (Obj);
        partTrans.setTransform (partVec);
        objTrans.addChild (partTrans);
        
        BranchGroup ObjBr = new BranchGroup ();
        ObjBr.setCapability (BranchGroup.ALLOW_CHILDREN_EXTEND);
        ObjBr.setCapability (BranchGroup.ALLOW_CHILDREN_WRITE);
        // Pick reporting lets a PickResult return this BranchGroup. FindObj then rejects it
        // because it is not a Cube.
        ObjBr.setCapability (BranchGroup.ALLOW_DETACH);
        ObjBr.setCapability (BranchGroup.ENABLE_PICK_REPORTING);
        ObjBr.addChild (objTrans);
        ObjBr.compile();
        return ObjBr;
    }
    
    /**
     * Places and sizes the frame before showing it.
     */
    public void Show (Point Loc, Dimension Dim) {
        setLocation (Loc);
        setSize (Dim);
        this.setVisible (true);
    }
    
    /**
     * Each view action composes a one-degree rotation step onto the board through MakeTrans.
     */
    public void ViewUpAction (ActionEvent evt) {
        Transform3D NewPos = new Transform3D ();
        NewPos.rotX (-1 * Math.PI / 180);
        MakeTrans (NewPos);
    }
    
    public void ViewDownAction (ActionEvent evt) {
        Transform3D NewPos = new Transform3D ();
        NewPos.rotX (1 * Math.PI / 180);
        MakeTrans (NewPos);
    }
    
    public void ViewLeftAction (ActionEvent evt) {
        Transform3D NewPos = new Transform3D ();
        NewPos.rotY (-1 * Math.PI / 180);
        MakeTrans (NewPos);
    }
    
    public void ViewRightAction (ActionEvent evt) {
        Transform3D NewPos = new Transform3D ();
        NewPos.rotY (1 * Math.PI / 180);
        MakeTrans (NewPos);
    }
    
    /**
     * Reads the current transform, right-multiplies it by the step and writes it back, so the
     * steps accumulate. This needs the read and write capabilities set on seeTrans.
     */
    void MakeTrans (Transform3D NewTrans) {
        Transform3D pos = new Transform3D ();
        seeTrans.getTransform (pos);
        pos.mul (NewTrans);
        seeTrans.setTransform (pos);
    }
    
    /**
     * Picking works only while the clock runs, so the board cannot be changed before a shuffle,
     * while paused, or after a win.
     */
    boolean FindObj (MouseEvent evt) {
        if (Tm.isRunning () == false) {
            return false;
        }
        pickCanvas.setShapeLocation (evt);
        PickResult result = pickCanvas.pickClosest (); 
        if (result != null) {
            // pickClosest returns the nearest hit. Only a Cube updates CurI and CurJ; a hit on the
            // tray leaves them unchanged and returns false.
            BranchGroup Obj = (BranchGroup)result.getNode (PickResult.BRANCH_GROUP);
            if (Obj != null) {
                if (Cube.class.isInstance (Obj)) {
                    CurI = ((Cube)Obj).GetI ();
                    CurJ = ((Cube)Obj).GetJ ();
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Slides the current cube right by up to dt, stopping at the nearest obstacle, and commits it
     * to the next slot once it is far enough across. Example: a cube at x = -45 with its right
     * neighbour empty and the cube beyond at 15 has a gap from -30 to 0, so dt = 10 moves it to
     * -35. That is 10 from its slot centre, below 22.5, so no commit happens yet.
     */
    void RightAction (float dt) {
        if (BusyFl) {
            return;
        }
        BusyFl = true;
        Cube CurC = CubeDt[CurI][CurJ];
        // Right edge of the moving cube.
        float CurX = CurC.GetX () + Size;
        // Without an obstacle, the right wall at (MaxI+1)*Size = 60 is the limit.
        float NxtX = (MaxI+1) * Size;
        if (CurI < MaxI) {
            Cube NxtC = CubeDt[CurI + 1][CurJ];
            // When the cell to the right is empty, the blocker may be a cube from the row above
            // that has slid down into that cell, a cube from the row below that has slid up into
            // it, or else the cube two columns over.
            if (NxtC == null) {
                // The diagonal cells cannot be null here, because the single empty cell is the one
                // to the right.
                if (CurJ > 0 && 
                  CubeDt[CurI + 1][CurJ - 1].GetY () < 
                  Size * MaxJ - Size * 2 * (CurJ - 1)
                  ) {
                    NxtC = CubeDt[CurI + 1][CurJ - 1];
                } else if (CurJ < MaxJ && 
                  CubeDt[CurI + 1][CurJ + 1].GetY () > 
                  Size * MaxJ - Size * 2 * (CurJ + 1)
                  ) {
                    NxtC = CubeDt[CurI + 1][CurJ + 1];
                } else if (CurI < MaxI - 1) {
                    NxtC = CubeDt[CurI + 2][CurJ];
                }
            }
            if (NxtC != null) {
                // The limit becomes the blocker's left edge.
                NxtX = NxtC.GetX () - Size;
            }
        }
        // Clamps the step to the gap. For example, a gap of 4 turns dt = 10 into 4, so cubes never
        // overlap.
        float MvD = NxtX - CurX;
        if (MvD < dt) {
            dt = MvD;
        }
        CurC.MoveTo (dt, 0f, 0f);
        CurX = CurC.GetX ();
        NxtX = -Size * MaxI + Size * 2 * CurI;
        // Commits once the centre has moved 1.5*Size = 22.5 of the 30-unit spacing. The cube is
        // swapped with the empty entry held in Tmp, its index is updated, and it snaps to the new
        // slot centre.
        if (CurI < MaxI && CurX - NxtX >= 1.5 * Size) {
            Cube Tmp = CubeDt[CurI + 1][CurJ];
            CubeDt[CurI + 1][CurJ] = CurC;
            CubeDt[CurI][CurJ] = Tmp;
            ++CurI; CurC.SetI (CurI);
            CurC.SetTo (-Size * MaxI + Size * 2 * CurI, 
                         Size * MaxJ - Size * 2 * CurJ, 0f);
        }
        BusyFl = false;
    }
    
    /**
     * Mirror of RightAction. dt arrives as a positive amount and is negated, so the clamp below
     * keeps the larger of two negative numbers. For example, a gap of -4 and dt of -10 give -4.
     */
    void LeftAction (float dt) {
        if (BusyFl) {
            return;
        }
        BusyFl = true;
        dt = -dt;
        Cube CurC = CubeDt[CurI][CurJ];
        float CurX = CurC.GetX () - Size;
        // The left wall at -(MaxI+1)*Size = -60 is the limit when nothing else blocks.
        float PrvX = -(MaxI+1) * Size;
        if (CurI > 0) {
            Cube PrvC = CubeDt[CurI - 1][CurJ];
            if (PrvC == null) {
                if (CurJ > 0 && 
                  CubeDt[CurI - 1][CurJ - 1].GetY () < 
                  Size * MaxJ - Size * 2 * (CurJ - 1)
                  ) {
                    PrvC = CubeDt[CurI - 1][CurJ - 1];
                } else if (CurJ < MaxJ && 
                  CubeDt[CurI - 1][CurJ + 1].GetY () > 
                  Size * MaxJ - Size * 2 * (CurJ + 1)
                  ) {
                    PrvC = CubeDt[CurI - 1][CurJ + 1];
                } else if (CurI > 1) {
                    PrvC = CubeDt[CurI - 2][CurJ];
                }
            }
            if (PrvC != null) {
                PrvX = PrvC.GetX () + Size;
            }
        }
        float MvD = PrvX - CurX;
        if (MvD > dt) {
            dt = MvD;
        }
        CurC.MoveTo (dt, 0f, 0f);
        CurX = CurC.GetX ();
        PrvX = -Size * MaxI + Size * 2 * CurI;
        // Commits when the centre is at least 22.5 left of its slot centre.
        if (CurI > 0 && PrvX - CurX >= 1.5 * Size) {
            Cube Tmp = CubeDt[CurI - 1][CurJ];
            CubeDt[CurI - 1][CurJ] = CurC;
            CubeDt[CurI][CurJ] = Tmp;
            CurI --; CurC.SetI (CurI);
            CurC.SetTo (-Size * MaxI + Size * 2 * CurI, 
                         Size * MaxJ - Size * 2 * CurJ, 0f);
        }
        BusyFl = false;
    }
    
    /**
     * Row indices grow downward while y decreases, so moving down means a negative dt. Here the
     * possible blockers are cubes from neighbouring columns that have slid sideways into the empty
     * cell below.
     */
    void DownAction (float dt) {
        if (BusyFl) {
            return;
        }
        BusyFl = true;
        dt = -dt;
        Cube CurC = CubeDt[CurI][CurJ];
        float CurY = CurC.GetY () - Size;
        float NxtY = -(MaxJ+1) * Size;
        if (CurJ < MaxJ) {
            Cube NxtC = CubeDt[CurI][CurJ + 1];
            if (NxtC == null) {
                // A cube in the left column that has moved right of its slot centre is intruding
                // into the empty cell below.
                if (CurI > 0 && 
                  CubeDt[CurI - 1][CurJ + 1].GetX () > 
                  -Size * MaxI + Size * 2 * (CurI - 1)
                  ) {
                    NxtC = CubeDt[CurI - 1][CurJ + 1];
                } else if (CurI < MaxI && 
                  CubeDt[CurI + 1][CurJ + 1].GetX () < 
                  -Size * MaxI + Size * 2 * (CurI + 1)
                  ) {
                    NxtC = CubeDt[CurI + 1][CurJ + 1];
                } else if (CurJ < MaxJ - 1) {
                    NxtC = CubeDt[CurI][CurJ + 2];
                }
            }
            if (NxtC != null) {
                NxtY = NxtC.GetY () + Size;
            }
        }
        float MvD = NxtY - CurY;
        if (MvD > dt) {
            dt = MvD;
        }
        CurC.MoveTo (0f, dt, 0f);
        CurY = CurC.GetY ();
        NxtY = Size * MaxJ - Size * 2 * CurJ;
        // Commits when the centre is at least 22.5 below its slot centre; the cube then takes row
        // CurJ+1.
        if (CurJ < MaxJ && NxtY - CurY >= 1.5 * Size) {
            Cube Tmp = CubeDt[CurI][CurJ + 1];
            CubeDt[CurI][CurJ + 1] = CurC;
            CubeDt[CurI][CurJ] = Tmp;
            ++CurJ; CurC.SetJ (CurJ);
            CurC.SetTo (-Size * MaxI + Size * 2 * CurI, 
                         Size * MaxJ - Size * 2 * CurJ, 0f);
        }
        BusyFl = false;
    }
    
    /**
     * Mirror of DownAction for upward moves, with positive dt and the top wall at (MaxJ+1)*Size =
     * 60.
     */
    void UpAction (float dt) {
        if (BusyFl) {
            return;
        }
        BusyFl = true;
        Cube CurC = CubeDt[CurI][CurJ];
        float CurY = CurC.GetY () + Size;
        float PrvY = MaxJ * Size + Size ;
        if (CurJ > 0) {
            Cube PrvC = CubeDt[CurI][CurJ - 1];
            if (PrvC == null) {
                if (CurI > 0 && 
                  CubeDt[CurI - 1][CurJ - 1].GetX () > 
                  -Size * MaxI + Size * 2 * (CurI - 1)
                  ) {
                    PrvC = CubeDt[CurI - 1][CurJ - 1];
                } else if (CurI < MaxI && 
                  CubeDt[CurI + 1][CurJ - 1].GetX () < 
                  -Size * MaxI + Size * 2 * (CurI + 1)
                  ) {
                    PrvC = CubeDt[CurI + 1][CurJ - 1];
                } else if (CurJ > 1) {
                    PrvC = CubeDt[CurI][CurJ - 2];
                }
            }
            if (PrvC != null) {
                PrvY = PrvC.GetY () - Size;
            }
        }
        float MvD = PrvY - CurY;
        if (MvD < dt) {
            dt = MvD;
        }
        CurC.MoveTo (0f, dt, 0f);
        CurY = CurC.GetY ();
        PrvY = Size * MaxJ - Size * 2 * CurJ;
        // Commits when the centre is at least 22.5 above its slot centre; the cube then takes row
        // CurJ-1.
        if (CurJ > 0 && CurY - PrvY >= 1.5 * Size) {
            Cube Tmp = CubeDt[CurI][CurJ - 1];
            CubeDt[CurI][CurJ - 1] = CurC;
            CubeDt[CurI][CurJ] = Tmp;
            --CurJ; CurC.SetJ (CurJ);
            CurC.SetTo (-Size * MaxI + Size * 2 * CurI, 
                         Size * MaxJ - Size * 2 * CurJ, 0f);
        }
        BusyFl = false;
    }
    
    /**
     * Snaps the current cube back to its slot centre on each axis where it is off by a nonzero
     * amount of at most 0.5*Size = 7.5. Example: x = -40 against a slot at -45 snaps, while -35 is
     * left alone. The y snap reuses the already corrected x.
     */
    void TryFindObj (MouseEvent evt) {
        Cube CurC = CubeDt[CurI][CurJ];
        float CurX = CurC.GetX ();
        float CurY = CurC.GetY ();
        float FixX = -Size * MaxI + Size * 2 * CurI;
        float FixY = Size * MaxJ - Size * 2 * CurJ;
        if (CurX - FixX != 0f && 
                      (CurX - FixX <= 0.5 * Size && 
                       FixX - CurX <= 0.5 * Size)
            ) {
            CurC.SetTo (FixX, CurY, 0f);
        }
        if (CurY - FixY != 0f && 
                      (CurY - FixY <= 0.5 * Size && 
                       FixY - CurY <= 0.5 * Size)
            ) {
            CurC.SetTo (CurC.GetX (), FixY, 0f);
        }
    }
    
    /**
     * Click-to-move: if a neighbouring cell is empty, the picked cube jumps into it. Neighbours
     * are checked left, up, down, then right; with one empty cell, at most one branch applies.
     */
    void MoveObj (MouseEvent evt) {
        if (FindObj (evt) == false) {
            return;
        }
        if (CurI > 0 && CubeDt[CurI - 1][CurJ] == null) {
            ChangeObj (CurI, CurJ, CurI - 1, CurJ);
        } else if (CurJ > 0 && CubeDt[CurI][CurJ - 1] == null) {
            ChangeObj (CurI, CurJ, CurI, CurJ - 1);
        } else if (CurJ < MaxJ && CubeDt[CurI][CurJ + 1] == null) {
            ChangeObj (CurI, CurJ, CurI, CurJ + 1);
        } else if (CurI < MaxI && CubeDt[CurI + 1][CurJ] == null) {
            ChangeObj (CurI, CurJ, CurI + 1, CurJ);
        }
    }
    
    /**
     * Swaps two CubeDt entries, then writes each cube's new indices and snaps it to its slot
     * centre. A null side is skipped, so swapping with the empty cell works.
     */
    private void ChangeObj (int I1, int J1, int I2, int J2) {
        Cube Tmp = CubeDt[I1][J1];
        CubeDt[I1][J1] = CubeDt[I2][J2];
        CubeDt[I2][J2] = Tmp;
        if (CubeDt[I1][J1] != null) {
            CubeDt[I1][J1].SetI (I1);
            CubeDt[I1][J1].SetJ (J1);
            CubeDt[I1][J1].SetTo (-Size * MaxI + Size * 2 * I1, 
                         Size * MaxJ - Size * 2 * J1, 0f);
        }
        if (CubeDt[I2][J2] != null) {
            CubeDt[I2][J2].SetI (I2);
            CubeDt[I2][J2].SetJ (J2);
            CubeDt[I2][J2].SetTo (-Size * MaxI + Size * 2 * I2, 
                         Size * MaxJ - Size * 2 * J2, 0f);
        }
    }
    
    /**
     * The zoom methods forward to the action panel with no event.
     */
    void ZoomInAction () {
        APnl.ZoomInAction (null);
    }
    
    void ZoomOutAction () {
        APnl.ZoomOutAction (null);
    }
    
    /**
     * Toggles the clock. Pausing turns StrTime into elapsed milliseconds, and resuming turns it
     * back into a start instant. Example: started at 1000 and paused at 61000 gives StrTime =
     * 60000; resuming at 100000 gives StrTime = 40000, so the clock continues from 60 seconds.
     */
    void PauseAction (ActionEvent evt) {
        if (GameFl == false) {
            return;
        }
        // The event source is the pause button itself, whose label alternates between its pause
        // and continue texts.
        JButton bTmp = (JButton)evt.getSource ();
        if (Tm.isRunning ()) {
            Tm.stop ();
            StrTime = System.currentTimeMillis () - StrTime;
            bTmp.setText ("Продолжить");
        } else {
            StrTime = System.currentTimeMillis () - StrTime;
            Tm.start ();
            bTmp.setText ("Пауза");
        }
        bTmp.updateUI ();
    }
    
    void ChangeAction (ActionEvent evt) {
        Random rand = new Random ();
        // Makes twenty swaps of two different cubes and leaves the empty cell in place. An even
        // number of swaps keeps the board solvable.
        for (int i = 0; i < 20; ++i) {
            int I1, J1, I2, J2;
            do {
                I1 = rand.nextInt (MaxI+1);
                J1 = rand.nextInt (MaxJ+1);
                I2 = rand.nextInt (MaxI+1);
                J2 = rand.nextInt (MaxJ+1);
            } while (CubeDt[I1][J1] == null || CubeDt[I2][J2] == null
                     || (I1 == I2 && J1 == J2));
            ChangeObj (I1, J1, I2, J2);
        }
        // The clock starts from zero, and GameFl lets the pause button work.
        StrTime = System.currentTimeMillis ();
        GameFl = true;
        Tm.start ();
    }
    
    /**
     * Solved means cell [i][j] holds number j*(MaxI+1)+i+1, that is 1 to 15 in row-major order.
     * For example, [2][1] must hold 1*4+2+1 = 7.
     */
    boolean Check () {
        for (int j =0; j <= MaxJ; ++j) {
            for (int i = 0; i <= MaxI; ++i) {
                // The last cell is meant to be empty and is not checked. The break ends the final
                // row, which also ends the outer loop.
                if (i == MaxI && j == MaxJ) {
                    break;
                }
                if (CubeDt[i][j] == null || 
                        CubeDt[i][j].GetNum () != j * (MaxI + 1) + i + 1) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Example: 3725 elapsed seconds give H = 1, M = 2, S = 5, shown as 01:02:05.
     */
    void TimeShow (ActionEvent evt) {
        int CurTime = (int)(evt.getWhen () - StrTime) / 1000;
        int H = CurTime / 3600;
        int M = (CurTime - H * 3600) / 60;
        int S = CurTime - H * 3600 - M * 60;
        TimeLb.setText (String.format ("%02d:%02d:%02d", H, M, S));
        // After a win the clock stops and GameFl clears, which also disables picking and pausing.
        if (Check ()) {
            Win (H, M, S, CurTime);
            Tm.stop ();
            GameFl = false;
        }
    }
    
    /**
     * GetRecNum gives the insertion position that keeps the table sorted. A cancelled name dialog
     * returns null, which is stored as an empty name.
     */
    void Win (int H, int M, int S, int Time) {
        int N = GetRecNum (Time);
        // Only the ten fastest times earn a name; the slowest record drops out past ten.
        if (N < 10) {
            String Name = JOptionPane.showInputDialog (this, 
                    "Компания \"Нордика\" поздравляет Вас с тем, что Вы смоглина" +
                    "ве" + "сти порядок за " + String.format ("%02d:%02d:%02d", 
                        H, M, S) + "\n" + 
                        "Введите имя для записи в таблицу рекордов", 
                    "Победа", JOptionPane.INFORMATION_MESSAGE);
            if (Name == null) {
                Name = "";
            }
            Record Rec = new Record (Time, Name);
            // Inserting at N shifts the later records down, and setSize drops the eleventh.
            HiScrDt.add (N, Rec);
            if (HiScrDt.size () > 10) {
                HiScrDt.setSize (10);
            }
        } else {
            JOptionPane.showMessageDialog (this, 
                    "Компания \"Нордика\" поздравляет вас с тем что вы смог" +
                    "ли за " + String.format ("%02d:%02d:%02d", 
                        H, M, S), 
                    "Победа", JOptionPane.PLAIN_MESSAGE);
        }
    }
    
    /**
     * Returns the index of the first record with a strictly greater time, so a tie goes after
     * existing equal times. Example: times 30, 45, 60 and a new 45 give index 2.
     */
    private int GetRecNum (int Time) {
        int n = HiScrDt.size ();
        int i;
        for (i = 0; i < n; ++i) {
            if (HiScrDt.get (i).GetTime () > Time) {
                break;
            }
        }
        return i;
    }
    
    /**
     * The file holds pairs of lines, a name then a time in seconds. Records are appended in file
     * order, relying on SaveHiScr having written them sorted. A missing file leaves the table
     * empty. Reading stops at end of file or at an empty time line.
     */
    void LoadHiScr () {
        BufferedReader in;
        try {
            in = new BufferedReader (new FileReader (HiScrFl));
        } catch (FileNotFoundException ex) {
            return;
        }
        String Tmp = null;
        String Val = null;
        while (true) {
            try {
                Tmp = in.readLine ();
            } catch (IOException ex) {
            }
            if (Tmp == null) {
                break;
            }
            try {
                Val = in.readLine ();
            } catch (IOException ex) {
            }
            if (Val == null || Val.length () == 0) {
                break;
            }
            // Val is parsed as a decimal integer.
            Record Rec = new Record (new Integer (Val), Tmp);
            HiScrDt.add (Rec);
        }
        try {
            in.close ();
        } catch (IOException ex) {
        }
    }
    
    /**
     * Overwrites the file with at most ten name and time pairs, in the same order LoadHiScr reads
     * them. If the file cannot be opened, nothing is written and the old file stays.
     */
    void SaveHiScr () {
        BufferedWriter out;
        try {
            out = new BufferedWriter (new FileWriter (HiScrFl));
        } catch (IOException ex) {
            return;
        }
        int n = HiScrDt.size ();
        if (n > 10) {
            n = 10;
        }
        for (int i = 0; i < n; ++i) {
            try {
                out.write (HiScrDt.get (i).GetName () + "\n");
            } catch (IOException ex) {
            }
            try {
                out.write (HiScrDt.get (i).GetTime () + "\n");
            } catch (IOException ex) {
            }
        }
        try {
            out.close ();
        } catch (IOException ex) {
        }
    }
    
    // Event Listeners
    void formWindowClosing (java.awt.event.WindowEvent evt) {
        // Only the current variant's table needs saving here, because InitGame saves the previous
        // variant's table when the variant changes.
        SaveHiScr ();
    }
    
    /**
     * Clears the board and the clock display, then rebuilds for the newly selected variant.
     */
    void GTypeAction (ActionEvent evt) {
        DeleteAll ();
        TimeLb.setText ("00:00:00");
        InitGame ();
    }
    
    /**
     * Opens the record dialog with the live table and variant index, passing the frame's position
     * and size; no reference to the dialog is kept.
     */
    void HiScrAction (java.awt.event.ActionEvent evt) {
        Point Pnt = getLocation ();
        Dimension Dm = getSize ();
        int Type = GType.getSelectedIndex ();
        new HiScrDlg (this, Pnt, Dm, HiScrDt, Type);
    }
}
