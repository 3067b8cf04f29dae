/*
 * A fresh child class loader for each formula class that FormulaAnalysis generates with
 * javassist. Each generated class ("...FormulaParseImpl" and the like) is defined in its own
 * loader, so the same class name can be defined again for the next calculation, and classes of
 * finished calculations can be collected together with their loader. Everything else, above all
 * the FormulaParse base class, is loaded through the parent.
 */
package kd.swc.hscs.business.cal.generateclass;

public class MyClassLoader extends ClassLoader {

    public MyClassLoader(ClassLoader parent) {
        super(parent);
    }
}
