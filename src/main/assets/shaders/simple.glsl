// A solid quad (RectShape): attrib0 position; col is the colour with alpha.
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
uniform vec4 col;

void main() {
    gl_FragColor = col;
}
