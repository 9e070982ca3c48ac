// The landscape photo (PhotoSprite): attrib0 position, attrib1 texture coordinate, attrib2 the
// colour transform's multipliers with alpha. WITH_DEPTH hazes the photo towards airColor by the
// depth map's distance (in km); PARALLAX shifts it by the parallax map's depth against the focus.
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
#ifdef WITH_DEPTH
uniform sampler2D tex1;
uniform float nearMeters;
uniform float farMeters;
uniform float horizonStartDepth;
uniform float horizonMeters;
uniform float visibilityK;
uniform vec3 airColor;
#endif
#ifdef PARALLAX
uniform sampler2D tex2;
uniform vec2 offset;
uniform float focus;
#endif
varying vec2 vTexCoord;
varying vec4 vColor;

void main() {
    vec2 uv = vTexCoord;
#ifdef PARALLAX
    uv -= offset * (texture(tex2, uv).r - focus);
#endif
    vec4 c = texture(tex0, uv);
#ifdef WITH_DEPTH
    float d = texture(tex1, uv).r;
    float km = d < horizonStartDepth ? mix(nearMeters, farMeters, d / horizonStartDepth) : horizonMeters;
    c.rgb = mix(c.rgb, airColor, 1.0 - exp(-km / (20.0 * visibilityK)));
#endif
    gl_FragColor = vec4(c.rgb * vColor.rgb, c.a) * vColor.a;
}
