/*
 * Drives the real game window end to end and reads its private state back through reflection. Each
 * test acts either through Swing components on the event thread via Edt, or by feeding synthetic
 * mouse events straight into the scene's behaviours via Send, then checks the board, clock, view
 * transform or score list. One static window S and its temporary working directory are shared by
 * every test, so Reset must restore the variant, view, pause caption, score files and score list
 * before each one. Aim, Press, Drag and DoubleClick turn a cube's board position into canvas
 * pixels so that gestures land on it. Answer and Win reply to modal dialogs from a background
 * thread so that calls which block on the event thread can return.
 */
package zalnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.Predicate;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.Document;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.j3d.utils.picking.PickCanvas;

/**
 * One window, built and shown as Main does, serves all tests; each test starts from a fresh
 * classic board with an empty score list in a temporary working directory.
 */
public class ScrTest {

	/**
	 * The one window every test drives; built once because creating a 3D canvas per test would be
	 * costly.
	 */
	private static Scr S;
	/**
	 * Temporary working directory where the score files are written and deleted.
	 */
	private static File Dir;

	@BeforeClass
	public static void Start() throws Exception {
		Dir = Files.createTempDirectory("scr").toFile();
		// Set before the window is built, so that the score file path checked in
		// ScoresSaveAtMostTenAndLoadBack lies inside Dir.
		System.setProperty("user.dir", Dir.getPath());
		S = new Scr();
		S.Show(new Point(0, 0), new Dimension(800, 550));
	}

	@AfterClass
	public static void Stop() {
		S.dispose();
	}

	@Before
	public void Reset() throws Exception {
		// All resets touch Swing components, so they run on the event thread and finish before the
		// test body starts.
		Edt(() -> {
			((JComboBox<?>) Get("GType")).setSelectedIndex(0);
			// ZeroView keeps the zoom, as ArrowsTurnViewOneDegreeAndZeroKeepsZoom checks, so the
			// scale is reset separately on the next line.
			Pnl().ZeroView(null);
			Pnl().SetScale(1f);
			// A test may leave the button showing its resume caption; the pause tests expect it to
			// start at "Пауза".
			PauseButton().setText("Пауза");
		});
		// Removes score files written by earlier tests so that loading starts from nothing.
		for (File F : Dir.listFiles()) F.delete();
		// Replaces the list directly, so no save or load happens as a side effect.
		Set("HiScrDt", new Vector<Record>());
	}

	// Start.
	@Test
	public void StartBoardIsInOrderAndSolved() {
		// The board is indexed [column i][row j]; cell [3][3] is bottom right.
		Cube[][] B = Board();
		for (int j = 0; j < 4; j++)
			for (int i = 0; i < 4; i++) {
				if (i == 3 && j == 3) {
					assertNull(B[i][j]);
					continue;
				}
				// Cubes count left to right, then top to bottom: for example i = 1, j = 2 holds 2
				// * 4 + 1 + 1 = 10.
				assertEquals(j * 4 + i + 1, B[i][j].GetNum());
				AssertAt(B[i][j], i, j);
			}
		assertTrue(S.Check());
	}

	// New game.
	@Test
	public void NewGameDealsSolvableBoardsAndStartsClock() throws Exception {
		// Becomes true once any of the 100 deals is not already solved, so a shuffle that never
		// moves anything fails.
		boolean Shuffled = false;
		for (int n = 0; n < 100; n++) {
			// Taken before the click, so the recorded start time must lie between T0 and the
			// moment of the check.
			long T0 = System.currentTimeMillis();
			Edt(() -> Button("Новая игра").doClick());
			Cube[][] B = Board();
			assertTrue("unsolvable deal " + n, Solvable(B));
			for (int j = 0; j < 4; j++)
				for (int i = 0; i < 4; i++)
					if (B[i][j] != null) AssertAt(B[i][j], i, j);
			Shuffled |= !S.Check();
			long St = (Long) Get("StrTime");
			assertTrue(St >= T0 && St <= System.currentTimeMillis());
			assertTrue(Tm().isRunning());
		}
		assertTrue(Shuffled);
	}

	// Pause.
	@Test
	public void PauseStopsClockAndResumeCarriesElapsedTime() throws Exception {
		JButton P = PauseButton();
		Edt(P::doClick);
		// With no game running the button does nothing and keeps its caption.
		assertEquals("no game yet", "Пауза", P.getText());

		Edt(() -> Button("Новая игра").doClick());
		// Backdates the start by a minute so that the elapsed time is large enough to measure.
		Set("StrTime", System.currentTimeMillis() - 60000);
		Edt(P::doClick);
		assertFalse(Tm().isRunning());
		assertEquals("Продолжить", P.getText());
		// While paused, StrTime holds the elapsed milliseconds rather than a start time.
		long Elapsed = (Long) Get("StrTime");
		assertTrue(Elapsed >= 60000 && Elapsed < 61000);

		Thread.sleep(400);
		Edt(P::doClick);
		assertTrue(Tm().isRunning());
		assertEquals("Пауза", P.getText());
		long Now = System.currentTimeMillis() - (Long) Get("StrTime");
		// The 400 ms spent paused must not count, so after resuming, now minus StrTime stays close
		// to Elapsed; a bound of 300 catches the paused time being added.
		assertTrue(Now - Elapsed < 300);
	}

	// Dragging: crossing into the empty cell in all four directions.
	@Test
	public void DraggedCubeCrossesIntoEmptyCellPastOneAndHalfSize() throws Exception {
		StartUnsolved();
		// Cube 15 sits at column 2 of the bottom row, beside the empty corner.
		Cube C15 = Board()[2][3];
		Press(C15);
		Mouse(MouseEvent.MOUSE_DRAGGED, 30, 0);
		assertSame(C15, Board()[2][3]);
		// A 30 px drag takes X from its cell's 15 to 30, which is still short of crossing, so the
		// cube stays in [2][3].
		assertEquals(30f, C15.GetX(), 0.01f);
		Mouse(MouseEvent.MOUSE_DRAGGED, 50, 0);
		Mouse(MouseEvent.MOUSE_RELEASED, 50, 0);
		assertSame(C15, Board()[3][3]);
		assertNull(Board()[2][3]);
		AssertAt(C15, 3, 3);

		Drag(C15, -50, 0);
		assertSame(C15, Board()[2][3]);
		AssertAt(C15, 2, 3);

		// After cube 15 returns, the corner is empty again and cube 12 sits directly above it; a
		// positive pixel dy moves down the screen.
		Cube C12 = Board()[3][2];
		Drag(C12, 0, 50);
		assertSame(C12, Board()[3][3]);
		AssertAt(C12, 3, 3);
		Drag(C12, 0, -50);
		assertSame(C12, Board()[3][2]);
		AssertAt(C12, 3, 2);
	}

	// Dragging: blocked by a neighbour and the wall, snapped back on release.
	@Test
	public void DraggedCubeStopsAtNeighbourAndWallAndSnapsOnRelease() throws Exception {
		StartUnsolved();
		// Cube 13's right-hand neighbour [1][3] is occupied, so a drag to the right is blocked.
		Cube C13 = Board()[0][3];
		Drag(C13, 40, 0);
		AssertAt(C13, 0, 3);

		// Cube 12 is in the last column, so to its right is the wall.
		Cube C12 = Board()[3][2];
		Drag(C12, 40, 0);
		AssertAt(C12, 3, 2);

		Press(C12);
		Mouse(MouseEvent.MOUSE_DRAGGED, 0, 10);
		// A 10 px drag down takes Y from the cell value 45 - 30 * 2 = -15 to -20; that is too
		// little to cross, so releasing snaps it back to -15.
		assertEquals(-20f, C12.GetY(), 0.01f);
		Mouse(MouseEvent.MOUSE_RELEASED, 0, 10);
		assertSame(C12, Board()[3][2]);
		AssertAt(C12, 3, 2);
	}

	// Double click.
	@Test
	public void DoubleClickMovesCubeBesideEmptyCellOnly() throws Exception {
		StartUnsolved();
		// The empty cell [3][3] is not beside [1][1], so the double click must leave cube 6 in
		// place.
		Cube C6 = Board()[1][1];
		DoubleClick(C6);
		assertSame(C6, Board()[1][1]);
		AssertAt(C6, 1, 1);

		Cube C15 = Board()[2][3];
		DoubleClick(C15);
		assertSame(C15, Board()[3][3]);
		assertNull(Board()[2][3]);
		AssertAt(C15, 3, 3);
	}

	// Win: equal times rank after existing ones, the ten best stay, a slower time is not kept.
	@Test
	public void WinStopsClockAndKeepsTenBestTimes() throws Exception {
		// The list is already full, with an existing 45 at index 4.
		Vector<Record> Hi = Records(10, 20, 30, 40, 45, 50, 60, 70, 80, 90);
		Set("HiScrDt", Hi);
		Win(45);
		assertFalse(Tm().isRunning());
		assertEquals(10, Hi.size());
		// A new time equal to an existing one goes after it, so the new 45 lands at index 5 and
		// the 90 drops off the end.
		assertEquals("r45", Hi.get(4).GetName());
		assertEquals("Тест", Hi.get(5).GetName());
		assertEquals(45, Hi.get(5).GetTime());
		assertEquals(80, Hi.get(9).GetTime());

		// Pressing pause after a win must not restart the clock.
		Edt(PauseButton()::doClick);
		assertFalse("a finished game stays stopped", Tm().isRunning());

		// 85 is slower than the tenth time, 80, so the list is left unchanged.
		Win(85);
		assertEquals(10, Hi.size());
		assertEquals(80, Hi.get(9).GetTime());
	}

	// High-score table.
	@Test
	public void HighScoreTableShowsRecordsInOrder() throws Exception {
		Set("HiScrDt", new Vector<Record>(Arrays.asList(new Record(59, "Б"), new Record(3725, "А"))));
		// With no option pane found, the watcher closes the dialog; D[0] still lets the test reach
		// its table afterwards.
		JDialog[] D = Answer(null);
		Edt(() -> S.HiScrAction(null));
		JTable T = Find(D[0], JTable.class, K -> true);
		// The table always has ten rows; rows beyond the stored records have empty cells, as the
		// null at row 2 shows.
		assertEquals(10, T.getRowCount());
		assertEquals(1, T.getValueAt(0, 0));
		assertEquals("Б", T.getValueAt(0, 1));
		assertEquals("00:00:59", T.getValueAt(0, 2));
		assertEquals(2, T.getValueAt(1, 0));
		// 3725 s is 1 h, 2 min and 5 s.
		assertEquals("01:02:05", T.getValueAt(1, 2));
		assertNull(T.getValueAt(2, 1));
		assertFalse(T.editCellAt(0, 1));
	}

	// Scores persist.
	@Test
	public void ScoresSaveAtMostTenAndLoadBack() throws Exception {
		File F = new File(Dir, "HiScr0.dt");
		// Variant 0 uses HiScr0.dt in the working directory.
		assertEquals(F.getPath(), Get("HiScrFl"));
		Set("HiScrDt", Records(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11));
		S.SaveHiScr();
		// Each record takes two lines, name then time, so the eleven records are cut to ten and
		// written as 20 lines.
		assertEquals(20, Files.readAllLines(F.toPath()).size());

		Vector<Record> Hi = new Vector<Record>();
		Set("HiScrDt", Hi);
		// Loading appends into whatever list HiScrDt currently holds, which is why Hi is read back
		// afterwards.
		S.LoadHiScr();
		assertEquals(10, Hi.size());
		assertEquals("r1", Hi.get(0).GetName());
		assertEquals(10, Hi.get(9).GetTime());

		Files.write(F.toPath(), Arrays.asList("a", "5", "b", "", "c", "7"));
		Hi.clear();
		S.LoadHiScr();
		// The pair "b" with an empty time ends the load, so "c" after it is never read.
		assertEquals(1, Hi.size());
		assertEquals("a", Hi.get(0).GetName());

		F.delete();
		Hi.clear();
		S.LoadHiScr();
		// A missing file leaves the list empty and raises no error.
		assertTrue(Hi.isEmpty());
	}

	// Variant.
	@Test
	public void VariantLoadsDescriptionAndSwitchesScoreFile() throws Exception {
		JComboBox<?> G = (JComboBox<?>) Get("GType");
		JScrollPane West = (JScrollPane) Get("HtmlSc2");
		Set("HiScrDt", Records(33));
		// Switching away from variant 0 first saves its records, which the file check below shows,
		// then points at the new file and clears the list.
		Edt(() -> G.setSelectedIndex(2));
		// Pages load in the background, so Shows polls for them.
		assertTrue(Shows("InfHtml", "Контролируем прибыль"));
		assertTrue(Shows("InfHtml2", "Правила те же"));
		// The second description pane is shown for variant 2 and hidden for variant 1.
		assertTrue(West.isVisible());
		assertEquals(new File(Dir, "HiScr2.dt").getPath(), Get("HiScrFl"));
		assertEquals(Arrays.asList("r33", "33"), Files.readAllLines(new File(Dir, "HiScr0.dt").toPath()));
		assertTrue(((Vector<?>) Get("HiScrDt")).isEmpty());

		Edt(() -> G.setSelectedIndex(1));
		assertTrue(Shows("InfHtml", "Любим покупателей"));
		assertFalse(West.isVisible());
		assertEquals(new File(Dir, "HiScr1.dt").getPath(), Get("HiScrFl"));
	}

	// View buttons.
	@Test
	public void ArrowsTurnViewOneDegreeAndZeroKeepsZoom() throws Exception {
		// The arrow buttons share a parent with "0"; the first four in that order are the ones
		// tested.
		Component[] Arrows = Button("0").getParent().getComponents();
		double D = Math.PI / 180;
		// Each row holds turns about X and Y: the first two turn about X, the last two about Y,
		// each by one degree.
		double[][] Turns = {{-D, 0}, {D, 0}, {0, -D}, {0, D}};
		for (int k = 0; k < 4; k++) {
			Transform3D Want = View();
			Transform3D Step = new Transform3D();
			if (Turns[k][0] != 0) Step.rotX(Turns[k][0]);
			else Step.rotY(Turns[k][1]);
			// The expected view is the current one post-multiplied by the step, that is, a turn in
			// the view's own frame.
			Want.mul(Step);
			Edt(((JButton) Arrows[k])::doClick);
			assertTrue("arrow " + k, Want.epsilonEquals(View(), 1e-6));
		}
		Edt(() -> Pnl().SetScale(1.5f));
		Edt(Button("0")::doClick);
		Transform3D Want = new Transform3D();
		Want.setScale(1.5);
		// After zeroing, only the 1.5 scale is left in the transform.
		assertTrue(Want.epsilonEquals(View(), 1e-6));
	}

	// Zoom.
	@Test
	public void ZoomStepsByOnePercentStopsAtZeroAndReadsTypedText() throws Exception {
		JTextField Z = (JTextField) Field(ActPnl.class, "dZoom").get(Pnl());
		// Each press adds one percent: 100% becomes 101%, and the scale becomes 1.01.
		Edt(Button("+")::doClick);
		assertEquals("101%", Z.getText());
		assertEquals(1.01, View().getScale(), 1e-6);

		// Typed text is read before the step, so 150 becomes 151.
		Edt(() -> Z.setText("150"));
		Edt(Button("+")::doClick);
		assertEquals("151%", Z.getText());
		assertEquals(1.51, View().getScale(), 1e-6);

		Edt(() -> {
			Z.setText("1a5%");
			// An Enter keystroke applies the field; non-digits are dropped, so "1a5%" reads as 15,
			// giving a scale of 0.15.
			Z.dispatchEvent(new KeyEvent(Z, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
		});
		assertEquals("15%", Z.getText());
		assertEquals(0.15, View().getScale(), 1e-6);

		Edt(() -> Z.setText("1%"));
		// From 1%, the first press reaches 0% and the second stays there rather than going
		// negative.
		Edt(Button("-")::doClick);
		Edt(Button("-")::doClick);
		assertEquals("0%", Z.getText());
	}

	// Mouse view.
	@Test
	public void RightDragTurnsViewAndWheelWithRightButtonZooms() throws Exception {
		Canvas3D C = Canvas();
		// A wheel turn with no button held must leave the zoom alone.
		Send(1, new MouseWheelEvent(C, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 100, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
		assertEquals("no button held", 1.0, View().getScale(), 1e-6);

		Send(1, new MouseEvent(C, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
				100, 100, 1, false, MouseEvent.BUTTON3));
		Transform3D Want = View();
		Transform3D Step = new Transform3D();
		Step.rotY(Math.PI / 180);
		Want.mul(Step);
		// Dragging 5 px to the right with the right button held turns the view one degree about Y.
		Send(1, new MouseEvent(C, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON3_DOWN_MASK,
				105, 100, 0, false, MouseEvent.NOBUTTON));
		assertTrue(Want.epsilonEquals(View(), 1e-6));

		// The same wheel turn with the right button held zooms in by one percent.
		Send(1, new MouseWheelEvent(C, MouseEvent.MOUSE_WHEEL, 0, InputEvent.BUTTON3_DOWN_MASK,
				105, 100, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
		assertEquals(1.01, View().getScale(), 1e-6);
	}

	// ---- Helpers ----

	private interface Job {
		void Run() throws Exception;
	}

	/**
	 * Runs J on the event thread and waits for it; checked exceptions are wrapped, and
	 * invokeAndWait rethrows any failure to the test thread.
	 */
	private static void Edt(Job J) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				J.Run();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
	}

	private static Field Field(Class<?> C, String Name) throws Exception {
		Field F = C.getDeclaredField(Name);
		// Opens private fields of the window and panel to the tests.
		F.setAccessible(true);
		return F;
	}

	/**
	 * Wraps checked exceptions so it can be called inside lambdas and expressions.
	 */
	private static Object Get(String Name) {
		try {
			return Field(Scr.class, Name).get(S);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private static void Set(String Name, Object Val) throws Exception {
		Field(Scr.class, Name).set(S, Val);
	}

	private static Cube[][] Board() {
		return (Cube[][]) Get("CubeDt");
	}

	private static Timer Tm() {
		return (Timer) Get("Tm");
	}

	private static ActPnl Pnl() {
		return (ActPnl) Get("APnl");
	}

	private static BranchGroup Scene() {
		return (BranchGroup) Get("scene");
	}

	private static Canvas3D Canvas() {
		return ((PickCanvas) Get("pickCanvas")).getCanvas();
	}

	/**
	 * getTransform copies values into T, so the result is a snapshot that later view changes do
	 * not alter.
	 */
	private static Transform3D View() {
		Transform3D T = new Transform3D();
		((TransformGroup) Get("seeTrans")).getTransform(T);
		return T;
	}

	/** Waits up to five seconds for the pane's page, which loads in the background, to hold Text. */
	private static boolean Shows(String Pane, String Text) throws Exception {
		Document D = ((JEditorPane) Get(Pane)).getDocument();
		// Polls up to 50 times at 100 ms; the document is fetched again each time because loading
		// a page can replace the pane's document.
		for (int n = 0; n < 50 && !D.getText(0, D.getLength()).contains(Text); n++) {
			Thread.sleep(100);
			D = ((JEditorPane) Get(Pane)).getDocument();
		}
		return D.getText(0, D.getLength()).contains(Text);
	}

	/** The first component of class C under In, depth first, that Ok accepts. */
	private static <T> T Find(Container In, Class<T> C, Predicate<T> Ok) {
		for (Component K : In.getComponents()) {
			if (C.isInstance(K) && Ok.test(C.cast(K))) return C.cast(K);
			// JDialog and the content pane are containers too, so the search recurses through
			// nested panels.
			if (K instanceof Container) {
				T Got = Find((Container) K, C, Ok);
				if (Got != null) return Got;
			}
		}
		return null;
	}

	private static JButton Button(String Text) {
		return Find(S.getContentPane(), JButton.class, B -> Text.equals(B.getText()));
	}

	/** The pause button follows "Новая игра" in the side panel; its text flips. */
	private static JButton PauseButton() {
		// The pause button is the component at index 1 in the same parent as "Новая игра".
		return (JButton) Button("Новая игра").getParent().getComponent(1);
	}

	private static void AssertAt(Cube C, int I, int J) {
		assertEquals(I, C.GetI());
		assertEquals(J, C.GetJ());
		// Cells are 30 units apart and centred on the origin: [2][3] gives X = 15 and Y = -45.
		assertEquals(-45 + 30 * I, C.GetX(), 0.01f);
		assertEquals(45 - 30 * J, C.GetY(), 0.01f);
	}

	private static Vector<Record> Records(int... Times) {
		Vector<Record> V = new Vector<Record>();
		// The names encode the time, such as "r45", so that order checks can tell old records from
		// new ones.
		for (int T : Times) V.add(new Record(T, "r" + T));
		return V;
	}

	/**
	 * A board can be solved when the parity of its permutation (the empty cell as 16) equals the
	 * parity of the empty cell's distance from the bottom-right corner.
	 */
	private static boolean Solvable(Cube[][] B) {
		int[] P = new int[16];
		int Dist = 0;
		for (int j = 0; j < 4; j++)
			for (int i = 0; i < 4; i++) {
				// The empty cell counts as 16, so it is ordered last like its place in the solved
				// board.
				P[j * 4 + i] = B[i][j] == null ? 16 : B[i][j].GetNum();
				// Distance from [3][3] is (3 - i) + (3 - j); for example, [1][2] gives 3.
				if (B[i][j] == null) Dist = 6 - i - j;
			}
		int Inv = 0;
		for (int a = 0; a < 16; a++)
			for (int b = a + 1; b < 16; b++)
				if (P[a] > P[b]) Inv++;
		// The solved board has 0 inversions at distance 0; swapping cubes 1 and 2 alone gives 1
		// inversion at distance 0, which is unsolvable.
		return Inv % 2 == Dist % 2;
	}

	/** Starts the clock on the ordered board with cubes 1 and 2 swapped, so it is not won. */
	private static void StartUnsolved() throws Exception {
		// ChangeObj is private, so it is called by reflection with the cells of the two cubes to
		// swap.
		Method Swap = Scr.class.getDeclaredMethod("ChangeObj", int.class, int.class, int.class, int.class);
		Swap.setAccessible(true);
		Edt(() -> {
			Swap.invoke(S, 0, 0, 1, 0);
			// No new game is clicked here, so the clock is started by hand.
			Tm().start();
		});
	}

	/**
	 * Pixel position of the last Aim; Mouse offsets every event from it.
	 */
	private static int PressX;
	private static int PressY;

	/** Hands E to the scene's mouse behaviour: child 1 turns the view, child 2 moves cubes. */
	private static void Send(int Child, MouseEvent E) throws Exception {
		Object M = Scene().getChild(Child);
		// getDeclaredMethod looks only at the behaviour's own class, and invoking it runs the
		// handler at once on the calling thread.
		Method Do = M.getClass().getDeclaredMethod("doProcess", MouseEvent.class);
		Do.setAccessible(true);
		Do.invoke(M, E);
	}

	/** Sends a left-button event to the cube behaviour, dx and dy from the last press. */
	private static void Mouse(int Id, int Dx, int Dy) throws Exception {
		// As AWT does, a drag carries NOBUTTON and reports the held left button only in the
		// modifiers.
		int Button = Id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
		// A click with a count of 2 is what makes it a double click.
		int Clicks = Id == MouseEvent.MOUSE_CLICKED ? 2 : 1;
		Send(2, new MouseEvent(Canvas(), Id, System.currentTimeMillis(),
				InputEvent.BUTTON1_DOWN_MASK, PressX + Dx, PressY + Dy, Clicks, false, Button));
	}

	/** Aims at the centre of the cube's front face as drawn, once the scene has caught up. */
	private static void Aim(Cube C) throws Exception {
		// Gives the renderer time to draw any cube that has just moved before its position is
		// projected.
		Thread.sleep(300);
		Canvas3D Cv = Canvas();
		// Board units are divided by 100 to give scene coordinates; z = 0.15 lies on the front
		// face.
		Point3d P = new Point3d(C.GetX() / 100, C.GetY() / 100, 0.15);
		// Projection runs from the view transform, to virtual world, to image plate, to pixel; the
		// result is truncated to whole pixels.
		View().transform(P);
		Transform3D T = new Transform3D();
		Cv.getVworldToImagePlate(T);
		T.transform(P);
		Point2d Px = new Point2d();
		Cv.getPixelLocationFromImagePlate(P, Px);
		PressX = (int) Px.x;
		PressY = (int) Px.y;
	}

	private static void Press(Cube C) throws Exception {
		Aim(C);
		Mouse(MouseEvent.MOUSE_PRESSED, 0, 0);
	}

	private static void Drag(Cube C, int Dx, int Dy) throws Exception {
		Press(C);
		Mouse(MouseEvent.MOUSE_DRAGGED, Dx, Dy);
		Mouse(MouseEvent.MOUSE_RELEASED, Dx, Dy);
	}

	private static void DoubleClick(Cube C) throws Exception {
		Aim(C);
		Mouse(MouseEvent.MOUSE_CLICKED, 0, 0);
	}

	/**
	 * Runs one clock tick on the ordered board, Secs seconds into a game, and answers the dialog
	 * with "Тест". The timer runs but does not fire on its own meanwhile.
	 */
	private static void Win(int Secs) throws Exception {
		// StrTime is 1000 and the tick's time stamp is 1000 + Secs * 1000, so Win(45) gives 46000
		// - 1000 = 45000 ms of play.
		Set("GameFl", true);
		Set("StrTime", 1000L);
		// A one-hour first delay keeps the started timer from ticking by itself while the test
		// calls TimeShow.
		Tm().setInitialDelay(3600000);
		// The win dialog blocks inside TimeShow on the event thread, so its watcher must be
		// running before that call.
		Answer("Тест");
		Edt(() -> {
			Tm().start();
			S.TimeShow(new ActionEvent(Tm(), ActionEvent.ACTION_PERFORMED, null, 1000 + Secs * 1000L, 0));
		});
		// Puts the first delay back to half a second for later games.
		Tm().setInitialDelay(500);
	}

	/**
	 * Answers the next modal dialog from another thread: an option pane gets Name in its text
	 * field, if any, and its first button pressed; any other dialog is closed.
	 */
	private static JDialog[] Answer(String Name) {
		// A one-element array lets the watcher lambda store the dialog and lets the caller read it
		// back.
		JDialog[] Seen = new JDialog[1];
		Thread T = new Thread(() -> {
			while (Seen[0] == null) {
				for (Window W : Window.getWindows())
					if (W instanceof JDialog && W.isShowing()) Seen[0] = (JDialog) W;
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					return;
				}
			}
			// The reply runs on the event thread; while the modal dialog is open, the event thread
			// keeps dispatching, so this runs even though TimeShow is blocked.
			SwingUtilities.invokeLater(() -> {
				JOptionPane O = Find(Seen[0], JOptionPane.class, K -> true);
				if (O == null) {
					Seen[0].dispose();
					return;
				}
				JTextField F = Find(O, JTextField.class, K -> true);
				if (F != null) F.setText(Name);
				// Presses the first button found, with the name already filled in.
				Find(O, JButton.class, K -> true).doClick();
			});
		});
		// As a daemon, a watcher whose dialog never appears cannot keep the JVM alive.
		T.setDaemon(true);
		T.start();
		return Seen;
	}
}
