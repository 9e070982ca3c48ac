// A cover that fades over its height (SmoothGradientCover): attrib0 position; uData holds the
// cover's top in window coordinates and its height, uColor the colour with alpha. DIRECTION 3
// fades in towards the bottom, DIRECTION 4 towards the top.
uniform mat3 uMVMatrix;
attribute vec2 attrib0;

void main() {
    gl_Position = vec4((uMVMatrix * vec3(attrib0, 1.0)).xy, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform vec4 uColor;
uniform vec4 uData;

void main() {
    float t = clamp((uData.y - gl_FragCoord.y) / uData.z, 0.0, 1.0);
#if DIRECTION == 4
    t = 1.0 - t;
#endif
    gl_FragColor = vec4(uColor.rgb, uColor.a * t);
}
