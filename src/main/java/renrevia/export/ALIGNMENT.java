/*
 * Alignment codes; horizontal and vertical values reuse 0 and 1.
 */
package renrevia.export;

interface ALIGNMENT {
    //水平
    int Auto = 999;
    int Left = 0;
    int Right = 1;
    int Center = 2;
    //垂直
    int Top = 0;
    int Bottom = 1;
}
