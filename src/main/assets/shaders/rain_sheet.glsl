// Rain drops (RainSheet), a plain working shader: attrib0 position, attrib1 texture coordinate,
// attrib2 the drop's start offset (0..1), attrib3 its fall rate, attrib4 the height it falls
// through, attrib5 its brightness. uData is the time-driven fall distance.
uniform mat3 uMVMatrix;
uniform float uData;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute float attrib2;
attribute float attrib3;
attribute float attrib4;
attribute float attrib5;
varying vec2 vTexCoord;
varying float vAlpha;

void main() {
    float fall = fract(attrib2 + uData * attrib3) * attrib4 - 0.5 * attrib4;
    vTexCoord = attrib1;
    vAlpha = attrib5;
    gl_Position = vec4((uMVMatrix * vec3(attrib0.x, attrib0.y + fall, 1.0)).xy, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
uniform float uAlpha;
varying vec2 vTexCoord;
varying float vAlpha;

void main() {
    gl_FragColor = texture(tex0, vTexCoord) * (uAlpha * vAlpha);
}
