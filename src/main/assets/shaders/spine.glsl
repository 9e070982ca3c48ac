// Spine skeletons (SpineObject; the native renderSkeleton feeds the vertices): attrib0 position,
// attrib1 texture coordinate, attrib2 colour.
uniform mat3 uMVMatrix;
attribute vec2 attrib0;
attribute vec2 attrib1;
attribute vec4 attrib2;
varying vec2 vTexCoord;
varying vec4 vColor;

void main() {
    vTexCoord = attrib1;
    vColor = attrib2;
    gl_Position = vec4((uMVMatrix * vec3(attrib0, 1.0)).xy, 0.0, 1.0);
}
[FS]
precision mediump float;
#if __VERSION__ >= 300
out vec4 fragData_0;
#endif
uniform sampler2D tex0;
varying vec2 vTexCoord;
varying vec4 vColor;

void main() {
    gl_FragColor = texture(tex0, vTexCoord) * vColor;
}
