// A waving flag (Flag): attrib0 position, attrib1 texture coordinate, attrib2 the column's shade
// (above 1 lit, below 1 in the fold's shadow).
uniform mat3 uMVMatrix;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute float attrib2;
varying vec2 vTexCoord;
varying float vShade;

void main() {
    vTexCoord = attrib1;
    vShade = attrib2;
    gl_Position = vec4((uMVMatrix * vec3(attrib0, 1.0)).xy, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
uniform float uAlpha;
varying vec2 vTexCoord;
varying float vShade;

void main() {
    vec4 c = texture(tex0, vTexCoord);
    gl_FragColor = vec4(c.rgb * vShade, c.a) * uAlpha;
}
