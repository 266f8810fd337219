/*
 * Holds a set of contours read from an HPGL-style file (IN/PU/PD plus VE and DI records) or from
 * G1 lines of an NC program, keeps a scaled copy of them, and builds and walks a route that links
 * the contours through connecting vectors. LoadPLT or LoadNC fills scircuits and the source bounds
 * smix..smay. ScalePLT must run next to build circuits from them through the shared Scale factors.
 * The vectors come from the file or from AutoVecs, and Imitation walks circuits and vecs to
 * produce the path points xi/yi, the length len and the hasNoCycle flag. AddBranch and
 * RemoveBranches edit both contour lists in step and keep vector point indices pointing at the
 * same points.
 */
import common.Circuit;
import common.Vectors;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.logging.Logger;

public class PLT {
    private static final Logger logger = Logger.getLogger(GoodCut2.class.getName());

    private GoodCut2 ac;
    // Массив контуров
    ArrayList<Circuit> scircuits = new ArrayList<Circuit>();
    /**
     * Scaled copy of scircuits rebuilt by ScalePLT; index i in both lists is the same contour,
     * which AddBranch and RemoveBranches rely on.
     */
    ArrayList<Circuit> circuits = new ArrayList<Circuit>();
    /**
     * Each entry links point P1 of contour F1 to point P2 of contour F2; an F1 of -1 marks the
     * start vector that leaves the origin.
     */
    Vectors vecs = new Vectors();
    /**
     * Path points filled by Imitation in scaled coordinates divided by 1000; xi and yi are
     * index-aligned.
     */
    ArrayList<Double> xi = new ArrayList<Double>();
    ArrayList<Double> yi = new ArrayList<Double>();

    /**
     * Maps a source coordinate s to the scaled value bx + sc_x * s (and by + sc_y * s for y);
     * AddBranch applies the inverse.
     */
    private class Scale {
        int bx, by;
        double sc_x, sc_y;
    };

    Scale sc = new Scale();
    // Пределы исходного изображения
    int smax, smay;
    int smix, smiy;
    //maxp - пределы всего изображения - текущей детализации
    int max, may;
    int mix, miy;
    /**
     * Set by ScalePLT to -1000 times its bex/bey arguments, or to 0 when the width or height is
     * below 1.
     */
    int bbx, bby;
    /**
     * Total path length from the last completed Imitation, in scaled units divided by 1000.
     */
    double len;
    int cpy;
    /**
     * Cleared by Imitation when its walk exceeds the step limit and set again when a walk returns
     * to the origin.
     */
    boolean hasNoCycle = true;

    public PLT(GoodCut2 ac) {
        this.ac = ac;
    }

    /**
     * Inserts a point at index cp of contour cn into both lists: the scaled list gets the rounded
     * input, and the source list gets it mapped back through the inverse of the ScalePLT
     * transform.
     */
    public void AddBranch(int cn, int cp, double cx, double cy) {
        circuits.get(cn).AddBranch(cp, (int) Math.round(cx), (int) Math.round(cy));
        scircuits.get(cn).AddBranch(cp, (int) Math.round((cx - sc.bx) / sc.sc_x), (int) Math.round((cy - sc.by) / sc.sc_y));

        // Изменение номера точки по линии для всех случаев: на стадии обработки если были добавлены сегменты
        for (int j = 0; j < vecs.size(); j++) {
            // Endpoints at or after the insertion index move up by one, so they keep naming the
            // same point. For example, inserting at cp = 3 turns an endpoint at 3 into 4 and
            // leaves one at 2 unchanged.
            if (vecs.getF1(j) == cn)
                if (vecs.getP1(j) >= cp)
                    vecs.setP1(j, vecs.getP1(j) + 1);
            if (vecs.getF2(j) == cn)
                if (vecs.getP2(j) >= cp)
                    vecs.setP2(j, vecs.getP2(j) + 1);
        }

    } // AddBranch

    /**
     * True after LoadNC and false after LoadPLT.
     */
    boolean isNC = false;

    /**
     * Deletes, from every contour, each point whose B flag is 1 and which no vector touches
     * according to vecs.Exists. The deletions are made in both lists, and vector indices above
     * each deleted point are lowered by one.
     */
    public void RemoveBranches(int cn, int cp) {
        for (int i = 0; i < circuits.size(); i++) {
            Circuit cir = circuits.get(i);
            Circuit scir = scircuits.get(i);
            // Walking from the last index down means a removal only shifts indices that have
            // already been visited.
            for (int t = cir.size() - 1; t > -1; t--)
                if (cir.getB(t) == 1)
                    if (vecs.Exists(i, t) == false) {
                        cir.Remove(t);
                        scir.Remove(t);
                        // Изменение номера точки по линии для всех случаев: на стадии обработки если были удалены сегменты
                        for (int j = 0; j < vecs.size(); j++) {
                            if (vecs.getF1(j) == i)
                                if (vecs.getP1(j) >= t)
                                    vecs.setP1(j, vecs.getP1(j) - 1);
                            if (vecs.getF2(j) == i)
                                if (vecs.getP2(j) >= t)
                                    vecs.setP2(j, vecs.getP2(j) - 1);
                        }
                    }
        }
    } // RemoveBranches

    /**
     * Walks the route from the origin through vecs and the contours and records every point
     * reached until the walked length passes mlen. The point where the length crosses mlen is
     * interpolated. The full length always goes into len, so Imitation(0) only measures the route.
     */
    public void Imitation(double mlen) {
        int jState = 1;
        int jc = -1, jp = -1;
        double x = 0, y = 0, clen = 0;
        xi.clear();
        yi.clear();
        if (vecs.size() == 0)
            return;
        // The first vector must be the start vector leaving the origin; otherwise xi and yi stay
        // empty.
        if (vecs.getF1(0) != -1)
            return;
        // Теоретически: в не более чем в два раза большое количество чтобы обойти все точки дважды
        int i = 0, ms = 0;

        for (i = 0; i < circuits.size(); i++)
            ms += circuits.get(i).size();
        // The step limit is twice the total point count. A route that visits each point at most
        // twice ends before the limit, and a longer walk is treated as a loop.
        ms *= 2;

        i = 0;

        // jState 1 means step along the current contour, 2 means look for a vector at the current
        // point, and 3 means the walk has come back to the origin.
        while (jState != 3) {

            // Путь зациклился
            if (i++ > ms) {
                // A looping route leaves no partial path behind, and len keeps its previous value.
                xi.clear();
                yi.clear();
                hasNoCycle = false;
                return;
            }

            // The first step records the origin, then jumps along the start vector to its target
            // point.
            if (jc == -1) {
                xi.add(0.0);
                yi.add(0.0);
                jc = vecs.getF2(0);
                jp = vecs.getP2(0);
                double x1, y1, dlen;
                x1 = circuits.get(jc).getX(jp) / 1000.0;
                y1 = circuits.get(jc).getY(jp) / 1000.0;
                dlen = Math.sqrt((x1 - x) * (x1 - x) + (y1 - y) * (y1 - y));
                // Only the part within mlen is recorded. For example, from (0,0) to (3,4) with
                // clen = 2 and mlen = 4, dlen is 5, so the point (1.2, 1.6) is added; later points
                // beyond mlen are skipped while clen keeps growing.
                if (clen + dlen <= mlen) {
                    xi.add(x1);
                    yi.add(y1);
                } else if ((clen < mlen) && (clen + dlen > mlen)) {
                    xi.add(x + (x1 - x) * (mlen - clen) / dlen);
                    yi.add(y + (y1 - y) * (mlen - clen) / dlen);
                }

                clen += dlen;
                x = x1;
                y = y1;
                jState = 1;
            } else if (jState == 1) {
                // Moves one point in the contour's direction (getDir), wrapping past either end,
                // so each contour is walked as a closed loop.
                jp += circuits.get(jc).getDir();
                if (jp >= circuits.get(jc).size())
                    jp = 0;
                if (jp < 0)
                    jp = circuits.get(jc).size() - 1;
                double x1, y1, dlen;
                x1 = circuits.get(jc).getX(jp) / 1000.0;
                y1 = circuits.get(jc).getY(jp) / 1000.0;
                dlen = Math.sqrt((x1 - x) * (x1 - x) + (y1 - y) * (y1 - y));
                if (clen + dlen <= mlen) {
                    xi.add(x1);
                    yi.add(y1);
                } else if ((clen < mlen) && (clen + dlen > mlen)) {
                    xi.add(x + (x1 - x) * (mlen - clen) / dlen);
                    yi.add(y + (y1 - y) * (mlen - clen) / dlen);
                }

                clen += dlen;
                x = x1;
                y = y1;
                jState = 2;
            } else if (jState == 2) {
                // The first vector with an end at the current point wins, and the walk jumps to
                // its other end. Meeting the vector it entered by again after a full loop sends
                // the walk back to the parent contour.
                for (int v = 0; v < vecs.size(); v++) {
                    if ((vecs.getF1(v) == jc) && (vecs.getP1(v) == jp)) {
                        jState = 1;
                        jc = vecs.getF2(v);
                        jp = vecs.getP2(v);
                        break;
                    } else if ((vecs.getF2(v) == jc) && (vecs.getP2(v) == jp)) {
                        jState = 1;
                        jc = vecs.getF1(v);
                        jp = vecs.getP1(v);
                        break;
                    }
                }
                if (jState == 1) {
                    // Reaching the far end of the start vector leads back to the origin, which
                    // ends the walk.
                    if (jc == -1) {
                        double x1, y1, dlen;
                        x1 = 0;
                        y1 = 0;
                        dlen = Math.sqrt((x1 - x) * (x1 - x) + (y1 - y) * (y1 - y));
                        if (clen + dlen <= mlen) {
                            xi.add(x1);
                            yi.add(y1);
                        } else if ((clen < mlen) && (clen + dlen > mlen)) {
                            xi.add(x + (x1 - x) * (mlen - clen) / dlen);
                            yi.add(y + (y1 - y) * (mlen - clen) / dlen);
                        }

                        clen += dlen;
                        x = x1;
                        y = y1;
                        jState = 3;
                    } else {
                        // The jump target is recorded here, and the next pass steps on from it, so
                        // the vector just used is not found again at once.
                        double x1, y1, dlen;
                        x1 = circuits.get(jc).getX(jp) / 1000.0;
                        y1 = circuits.get(jc).getY(jp) / 1000.0;
                        dlen = Math.sqrt((x1 - x) * (x1 - x) + (y1 - y) * (y1 - y));
                        if (clen + dlen <= mlen) {
                            xi.add(x1);
                            yi.add(y1);
                        } else if ((clen < mlen) && (clen + dlen > mlen)) {
                            xi.add(x + (x1 - x) * (mlen - clen) / dlen);
                            yi.add(y + (y1 - y) * (mlen - clen) / dlen);
                        }

                        clen += dlen;
                        x = x1;
                        y = y1;
                    }
                } else
                    jState = 1;
            }
        }

        // Reached only when the walk returns to the origin.
        len = clen;
        hasNoCycle = true;
    } // Imitation

    /**
     * Writes the source contours as one line of PU/PD moves, then a line of VE records, then one
     * DI record per contour. The output uses the layout LoadPLT parses, so a saved file loads back
     * with the same indices.
     */
    public void SavePLT(String fl) throws FileNotFoundException, IOException {
        // Output string stream
        File fout = new File(fl);
        FileOutputStream fos = new FileOutputStream(fout);
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
        // Сохраним контуры
        bw.write("IN;");
        for (int i = 0; i < scircuits.size(); i++) {
            Circuit cir = scircuits.get(i);
            for (int t = 0; t < cir.size(); t++) {
                // The first point of each contour is a pen-up move and the rest are pen-down.
                // LoadPLT starts a new contour only on PU, so the boundaries survive a reload.
                if (t == 0)
                    bw.write("PU");
                else
                    bw.write("PD");
                String s = Integer.toString(cir.getX(t)) + "," + Integer.toString(cir.getY(t));
                bw.write(s + ";");
            }
        }
        bw.write("PU;");
        bw.newLine();

        // Сохраним векторы
        for (int i = 0; i < vecs.size(); i++) {
            // Written as F1,P1,F2,P2, so the start vector appears as -1,-1,contour,point.
            String s = Integer.toString(vecs.getF1(i)) + "," + Integer.toString(vecs.getP1(i)) + "," +
                    Integer.toString(vecs.getF2(i)) + "," + Integer.toString(vecs.getP2(i));
            bw.write("VE" + s + ";");
        }
        bw.newLine();

        // Сохраним направления обхода контуров
        for (int i = 0; i < scircuits.size(); i++) {
            // Written as contour index and direction; LoadPLT applies them to scircuits in its
            // third pass.
            String s = Integer.toString(i) + "," + Integer.toString(scircuits.get(i).getDir());
            bw.write("DI" + s + ";");
        }

        // Закрываем поток
        bw.close();
    }

    ;
/* SavePLT*/

    public int cs = -1;
    /**
     * When not -1, ScalePLT leaves the y shift out of sc.by and adds it to may instead, and
     * AutoVecs measures start-point distance from (0, may/1000) instead of from the origin.
     */
    public int cop = -1;

    /**
     * Reads every line that starts with G1X into a single contour, with each coordinate multiplied
     * by 40. It then drops the first point and makes one call to Remove(-1), and keeps the contour
     * only if more than one point remains. The vectors are reset to a single start vector at point
     * 0.
     */
    public void LoadNC(String fl) throws IOException {
        int bg = 0;
        // Текущие координаты точки
        int[] p = new int[2];
        int[] sign = {0, 0};
        int[] m = {1, 1};

        //Текущий контур
        Circuit cir = null;

        String s = "";
        int d, pos;
        int state = 0;
        isNC = true;
        vecs.Clear();
        try (BufferedReader reader = new BufferedReader(new FileReader(fl))) {
            scircuits.clear();
            d = 0;
            pos = 0;
            p[0] = 0;
            p[1] = 0;
            sign[0] = 1;
            sign[1] = 1;
            bg = 0;

            int c1 = 0;
            while ((s = reader.readLine()) != null) {
                // The first G1X line opens the one contour; later G1X lines add to it, and every
                // other line is ignored.
                if ((state == 0) && (s.length() > 3) && (s.substring(0, 3).equals("G1X"))) {
                    state = 1;
                    cir = new Circuit();
                }

                pos = -1;
                if ((state == 1) && (s.length() > 3) && (s.substring(0, 3).equals("G1X"))) {
                    // X and Y start a field and clear its value, sign and divisor. F ends the
                    // coordinate fields, and any digits after it are ignored. After a '.', each
                    // digit multiplies the divisor by 10. For example, X1.25 gives p = 125 and m =
                    // 100, so x = 125 * 40 / 100 = 50.
                    for (int i = 0; i < s.length(); i++) {
                        int c = s.substring(i, i + 1).toCharArray()[0];
                        if (c == 'X') {
                            d = 0;
                            pos = 0;
                            p[0] = 0;
                            sign[0] = 1;
                            m[0] = 1;
                        } else if (c == 'Y') {
                            d = 0;
                            pos = 1;
                            p[1] = 0;
                            sign[1] = 1;
                            m[1] = 1;
                        } else if (c == 'F')
                            pos = 2;
                        else if ((pos > -1) && (pos < 2) && (c == '-'))
                            sign[pos] = -1;
                        else if ((pos > -1) && (pos < 2) && (c == '.'))
                            d = 1;
                        else if ((pos > -1) && (pos < 2) && (c >= '0') && (c <= '9')) {
                            if (d == 1)
                                m[pos] *= 10;
                            p[pos] = p[pos] * 10 + c - '0';
                        }
                    }
                }

                // A line without Y keeps p[1], sign[1] and m[1] from the previous line, so its y
                // repeats the last value. The bounds include every point parsed, including the
                // first point that is later removed.
                if (pos > -1) {
                    if (bg == 0) {
                        bg = 1;
                        smix = p[0] * sign[0] * 40 / m[0];
                        smax = p[0] * sign[0] * 40 / m[0];
                        smiy = p[1] * sign[1] * 40 / m[1];
                        smay = p[1] * sign[1] * 40 / m[1];
                    } else {
                        if (smix > p[0] * sign[0] * 40 / m[0]) smix = p[0] * sign[0] * 40 / m[0];
                        if (smax < p[0] * sign[0] * 40 / m[0]) smax = p[0] * sign[0] * 40 / m[0];
                        if (smiy > p[1] * sign[1] * 40 / m[1]) smiy = p[1] * sign[1] * 40 / m[1];
                        if (smay < p[1] * sign[1] * 40 / m[1]) smay = p[1] * sign[1] * 40 / m[1];
                    }
                    // Integer arithmetic multiplies by 40 before dividing by the divisor, so the
                    // fraction is truncated only at the end.
                    cir.Add(p[0] * sign[0] * 40 / m[0], p[1] * sign[1] * 40 / m[1]);
                }
            }
            // The contour is only created by a G1X line, so these checks cover files without one.
            if ((cir != null) && (cir.size() > 0))
                cir.Remove(0);
            if ((cir != null) && (cir.size() > 0))
                cir.Remove(-1);
            if ((cir != null) && (cir.size() > 1))
                scircuits.add(cir);

            vecs.Clear();
            // The start vector links the origin to point 0 of contour 0.
            if (scircuits.size()>0)
                vecs.Add(-1, -1, 0, 0);
        }
    }

    /**
     * Reads the file three times, character by character. The first pass reads pen moves into
     * contours, the second reads VE records into vecs, and the third applies DI records as contour
     * directions. In each pass c1 holds the letter that switches the parser into that record's
     * mode.
     */
    public void LoadPLT(String fl) throws IOException {
        int bg = 0;
        // Текущие координаты точки
        int[] p = new int[2];
        int[] sign = {0, 0};
        //Текущий контур
        Circuit cir = null;
        isNC = false;
        try (BufferedReader reader = new BufferedReader(new FileReader(fl))) {
            scircuits.clear();
            int pos = 0;
            p[0] = 0;
            p[1] = 0;
            sign[0] = 1;
            sign[1] = 1;
            bg = 0;
            int c1 = 0;
            int c;
            while ((c = reader.read()) != -1) {
                // After a P, U closes the current contour (kept only with more than one point) and
                // opens a new one. D is ignored, so pen-down points go on into the same contour.
                // Any character not handled here leaves P mode, because it replaces c1.
                if (c1 == 'P') {
                    // c1 stays 'P' after PU or PD, so the coordinate characters that follow are
                    // handled in the branches below.
                    if (c == 'U') {
                        if ((cir != null) && (cir.size() > 1))
                            scircuits.add(cir);

                        cir = new Circuit();
                    } else if (c != 'D') {
                        if (c == '-')
                            sign[pos] = -1;
                        else if ((c >= '0') && (c <= '9'))
                            p[pos] = p[pos] * 10 + c - '0';
                        else if ((c == ',' || c == ' ') && (pos == 0))
                            pos++;
                        else if (c == ';' || c == ',' || c == ' ') { // пара координат закончена
                            // A comma or space with pos = 0 moves to y, and one with pos = 1 ends
                            // the pair. So PU10,20,30,40; gives two points, and a lone separator
                            // only resets the fields.
                            if (pos == 1) {
                                if (bg == 0) {
                                    bg = 1;
                                    smix = p[0] * sign[0];
                                    smax = p[0] * sign[0];
                                    smiy = p[1] * sign[1];
                                    smay = p[1] * sign[1];
                                } else {
                                    if (smix > p[0] * sign[0]) smix = p[0] * sign[0];
                                    if (smax < p[0] * sign[0]) smax = p[0] * sign[0];
                                    if (smiy > p[1] * sign[1]) smiy = p[1] * sign[1];
                                    if (smay < p[1] * sign[1]) smay = p[1] * sign[1];
                                }

                                if (cir != null)
                                    cir.Add(p[0] * sign[0], p[1] * sign[1]);
                                pos = 0;
                                p[0] = 0;
                                p[1] = 0;
                                sign[0] = 1;
                                sign[1] = 1;
                            } else {
                                pos = 0;
                                p[0] = 0;
                                p[1] = 0;
                                sign[0] = 1;
                                sign[1] = 1;
                            }
                        } else
                            c1 = c;
                    }
                } else
                    c1 = c;
            }
            // The last contour is kept even when no closing PU follows it.
            if ((cir != null) && (cir.size() > 1))
                scircuits.add(cir);
        }
        // Теперь прочитаем векторы
        try (BufferedReader reader = new BufferedReader(new FileReader(fl))) {
            // The second pass collects four signed fields after VE, separated by comma or space. A
            // record is added only on ';' with exactly four fields, and anything else discards it.
            vecs.Clear();
            int[] v = new int[4];
            //Целые знаки вектора
            int[] s = new int[4];
            bg = -1;
            int c1 = 0;
            int c;
            while ((c = reader.read()) != -1) {
                // Characters other than the fields and separators fall to c1, which leaves VE mode
                // until the next VE.
                if (c1 == 'V') {
                    if (c == 'E') {
                        bg = 0;
                        v[0] = 0;
                        v[1] = 0;
                        v[2] = 0;
                        v[3] = 0;
                        s[0] = 1;
                        s[1] = 1;
                        s[2] = 1;
                        s[3] = 1;
                    } else if ((bg > -1) && (bg < 4)) {
                        if (c == '-')
                            s[bg] = -1;
                        else if ((c >= '0') && (c <= '9'))
                            v[bg] = v[bg] * 10 + c - '0';
                        else if (c == ',' || c == ' ')
                            bg = bg + 1;
                        else if (c == ';') {
                            if (bg == 3)
                                vecs.Add(v[0] * s[0], v[1] * s[1], v[2] * s[2], v[3] * s[3]);
                            bg = -1;
                            v[0] = 0;
                            v[1] = 0;
                            v[2] = 0;
                            v[3] = 0;
                            s[0] = 1;
                            s[1] = 1;
                            s[2] = 1;
                            s[3] = 1;
                        }
                    } else
                        c1 = c;
                } else
                    c1 = c;
            }
            // A record cut off by end of file is still added if all four fields were read.
            if (bg == 3)
                vecs.Add(v[0] * s[0], v[1] * s[1], v[2] * s[2], v[3] * s[3]);
        }
        // Теперь в файле может быть задано направление движения по контуру
        try (BufferedReader reader = new BufferedReader(new FileReader(fl))) {
            // The third pass reads DI records as contour index and direction. Only the direction's
            // sign is applied, and an index past scircuits throws IndexOutOfBoundsException.
            int[] v = new int[2];
            //Целые знаки вектора
            int[] s = new int[4];
            bg = -1;
            int c1 = 0;
            int c;
            while ((c = reader.read()) != -1) {
                if (c1 == 'D') {
                    if (c == 'I') {
                        bg = 0;
                        v[0] = 0;
                        v[1] = 0;

                        s[0] = 1;
                        s[1] = 1;
                    } else if ((bg > -1) && (bg < 2)) {
                        if ((c >= '0') && (c <= '9'))
                            v[bg] = v[bg] * 10 + c - '0';
                        else if (c == '-')
                            s[bg] = -1;
                        else if (c == ',' || c == ' ')
                            bg = bg + 1;
                        else if (c == ';') {
                            // Only an index and a direction, with nothing more, set the direction.
                            if (bg == 1)
                                scircuits.get(v[0]).setDir(v[1] * s[1]);
                            bg = -1;
                            v[0] = 0;
                            v[1] = 0;

                            s[1] = 1;
                        }
                    } else
                        c1 = c;
                } else
                    c1 = c;
            }
            if (bg == 1)
                scircuits.get(v[0]).setDir(v[1] * s[1]);
        }
    } // LoadPLT

    /**
     * Computes the Scale that fits the source bounds to w by h thousandths, places the image by
     * the offset and shift arguments, and rebuilds circuits from scircuits. It must follow a load
     * and come before AutoVecs, Imitation or AddBranch.
     */
    public void ScalePLT(int w, int h, double bex, double bey, double shx, double shy) {
        Circuit cir = null;

        if ((w < 1) || (h < 1)) {
            sc.sc_x = 1;
            sc.sc_y = 1;
            sc.bx = 0;
            sc.by = 0;
            bbx = 0;
            bby = 0;
        } else {
            // Вычислим коэффициенты масштабирования
            sc.sc_x = smax == smix ? 1 : 1000.0 * w / (smax - smix);
            // A zero source span falls back to a factor of 1. For example, smix = 100, smax = 300
            // and w = 10 give sc_x = 10000 / 200 = 50.
            sc.sc_y = smay == smiy ? 1 : 1000.0 * h / (smay - smiy);

            // Определим базовый сдвиг объекта
            bbx = (int) (-1000 * bex);
            // Chosen so that smix maps to 1000 * (shx - bex). Continuing the example with bex = 0
            // and shx = 2: bx = 2000 - 5000 = -3000, so 100 maps to 2000 and 300 maps to 12000, a
            // width of 10 * 1000.
            sc.bx = (int) (-1000 * bex + 1000 * shx - sc.sc_x * smix);

            bby = (int) (-1000 * bey);
            // With cop set, the y shift is left out here and added to may further down.
            if (cop == -1) {
                sc.by = (int) (-1000 * bey + 1000 * shy - sc.sc_y * smiy);
            } else {
                sc.by = (int) (-1000 * bey + 0 * shy - sc.sc_y * smiy);
            }
        } // else
        // Вычислим базовое и масштабированное
        // изображение массива контуров
        circuits.clear();
        // Each contour is rebuilt point by point with its direction copied, so circuits always
        // mirrors scircuits in order and length after this call.
        for (int i = 0; i < scircuits.size(); i++) {
            cir = new Circuit();
            cir.setDir(scircuits.get(i).getDir());
            for (int t = 0; t < scircuits.get(i).size(); t++)
                cir.Add((int) (sc.bx + sc.sc_x * scircuits.get(i).getX(t)), (int) (sc.by + sc.sc_y * scircuits.get(i).getY(t)));
            circuits.add(cir);
        }
        // The scaled bounds come from the source bounds through the same transform, with values
        // truncated to int.
        mix = (int) (sc.bx + sc.sc_x * smix);
        max = (int) (sc.bx + sc.sc_x * smax);
        miy = (int) (sc.by + sc.sc_y * smiy);
        if (cop == -1) {
            may = (int) (sc.by + sc.sc_y * smay);
        } else {
            may = (int) (sc.by + 1000 * shy + sc.sc_y * smay);
        }
    } // ScalePLT

    /**
     * Builds the vectors greedily. It starts from the point nearest the origin, or nearest (0,
     * may/1000) when cop is set. It then repeatedly adds the shortest link from a point of an
     * already-linked contour to any point of an unlinked contour, until every contour is linked.
     * Imitation(0) then measures the resulting route.
     */
    public void AutoVecs() {
        int bi, bt, li = -1, lt = -1, ni = -1, nt = -1;
        int ei, et;
        double ml = -1, l;

        double x1, y1, x2, y2;
        ArrayList<Integer> con = new ArrayList<Integer>();
        ArrayList<Integer> non = new ArrayList<Integer>();
        int i, t;
        len = 0;
        vecs.Clear();
        // Ближайшая к началу координат точка
        for (i = 0; i < circuits.size(); i++)
            for (t = 0; t < circuits.get(i).size(); t++) {
                x2 = circuits.get(i).getX(t) / 1000.0;
                y2 = circuits.get(i).getY(t) / 1000.0;
                // Distances are compared squared, which keeps the same order as true distances
                // without a square root.
                if (cop == -1)
                    l = (x2 * x2 + y2 * y2);
                else
                    l = (x2 * x2 + (may / 1000.0 - y2) * (may / 1000.0 - y2));
                if ((ml == -1) || (l < ml)) {
                    ni = i;
                    nt = t;
                    ml = l;
                }
            }

        // With no points at all, vecs stays empty and no route is measured.
        if (ni > -1) {
            vecs.Add(-1, -1, ni, nt);
            con.add(ni);
            for (i = 0; i < circuits.size(); i++)
                if (i != ni)
                    non.add(i);
            i = non.size();
            int j = i;
            // Progress is the share of contours linked so far. For example, 4 unlinked contours
            // with 1 remaining shows 75 %.
            if (i > 0) StatusBar.setTextG("Автоматическое построение пути: " + Integer.toString((j - non.size()) * 100 / j) + " %", 1);
            while (non.size() > 0) {
                ml = -1;
                // Every point of every linked contour is tried against every point of every
                // unlinked one. Points that vecs.Exists reports as used are skipped as link
                // sources.
                for (int b = 0; b < con.size(); b++) {
                    bi = con.get(b);
                    for (bt = 0; bt < circuits.get(bi).size(); bt++) {
                        x1 = circuits.get(bi).getX(bt) / 1000.0;
                        y1 = circuits.get(bi).getY(bt) / 1000.0;
                        for (int e = 0; e < non.size(); e++) {
                            ei = non.get(e);
                            for (et = 0; et < circuits.get(ei).size(); et++) {
                                x2 = circuits.get(ei).getX(et) / 1000.0;
                                y2 = circuits.get(ei).getY(et) / 1000.0;
                                l = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
                                if (((ml == -1) || (l < ml)) && (vecs.Exists(bi, bt) == false)) {
                                    li = bi;
                                    lt = bt;
                                    ni = ei;
                                    nt = et;
                                    ml = l;
                                }
                            }
                        }
                    }
                }
                // Добавить минимальный вектор в массив
                vecs.Add(li, lt, ni, nt);
                con.add(ni);
                // The newly linked contour moves from non to con, so it can be a link source in
                // later rounds.
                i = 0;
                while (non.get(i) != ni) i++;
                non.remove(i);
                if (j > 0) StatusBar.setTextG("Автоматическое построение пути: " + Integer.toString((j - non.size()) * 100 / j) + " %", 1);
            } // While

            // Called with mlen 0 only to compute len and hasNoCycle for the new vectors.
            Imitation(0);
            StatusBar.setTextG("Автоматическое построение пути: Готово", 0);
        }
    } // AutoVecs
}
