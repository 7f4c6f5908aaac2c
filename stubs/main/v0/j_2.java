// Stand-in for the object the default factory builds from a token, a setting, defaults, a store and a provider.
package v0;

public final class j_2 {
    public final i2.b_2 a;
    public final c1.g_2 b;
    public final a_2 c;
    public final l_2 d;
    public final q0.c_2 e;

    public j_2(i2.b_2 token, c1.g_2 setting, a_2 defaults, l_2 store, q0.c_2 provider) {
        this.a = token;
        this.b = setting;
        this.c = defaults;
        this.d = store;
        this.e = provider;
    }
}
