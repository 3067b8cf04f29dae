/*
 * Builds subclasses of FormulaParse at runtime with Javassist. Each formula's execute code becomes
 * its own method, and each function source in fcMap becomes a method too. A generated calculate()
 * calls the formula methods in list order. The class is then loaded through a new MyClassLoader
 * and instantiated, or only loaded to check one function body, or returned as bytecode. Every path
 * shares one lazily created static ClassPool and builds under a fixed class name. After each build
 * the CtClass is detached from the pool, so the next call can make that name again from scratch.
 */
package kd.swc.hscs.business.cal.generateclass;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.common.vo.FormulaVO;

import org.jetbrains.annotations.NotNull;

/**
 * 根据公式动态生成计算类
 */
public class FormulaAnalysis {

    private static final Log log = LogFactory.getLog(FormulaAnalysis.class);
    /**
     * Name of the superclass that every generated class extends; the pool must be able to resolve
     * it, which initPool ensures through FormulaParse's class path.
     */
    private static String className = "kd.swc.hscs.business.cal.base.FormulaParse";
    private static final String SALARYCALCLASSNAME = "kd.swc.hscs.business.cal.base.FormulaParseImpl";
    private static final String CONVERTCALCLASSNAME = "kd.swc.hscs.business.cal.base.ConvertFormulaCalImpl";
    private static final String ACCPERCENTCALCLASSNAME = "kd.swc.hscs.business.cal.base.AccPercentCalImpl";

    /**
     * Shared by all builds and null until initPool runs; every public entry point is synchronized
     * on this class, so pool use never overlaps.
     */
    private static ClassPool pool = null;

    // 生成计算执行代码 FormulaParseImpl
    public synchronized static FormulaParse getFormulaExcuteInstance(List<FormulaVO> formulaInfoList, Map<String, String> fcMap) throws Exception {
        // The three public builders differ only in the name given to the generated class.
        return makeClassAndInstance(formulaInfoList, fcMap, SALARYCALCLASSNAME);
    }

    // 转换类计算
    public synchronized static FormulaParse makeConvertCalClassAndInstance(List<FormulaVO> formulaInfoList, Map<String, String> fcMap) throws Exception {
        return makeClassAndInstance(formulaInfoList, fcMap, CONVERTCALCLASSNAME);
    }

    // 累计类计算
    public synchronized static FormulaParse makeAccPercentCalClassAndInstance(List<FormulaVO> formulaInfoList, Map<String, String> fcMap) throws Exception {
        return makeClassAndInstance(formulaInfoList, fcMap, ACCPERCENTCALCLASSNAME);
    }

    /**
     * 将公式执行代码生成实现类并实例化，用于在java类中调用执行
     *
     * @param formulaInfoList 公式列表
     * @return 生成的实例
     * @throws Exception 异常
     */
    @NotNull
    private static FormulaParse makeClassAndInstance(List<FormulaVO> formulaInfoList, Map<String, String> fcMap, String calName) throws Exception {
        if (pool == null) {
            initPool();
        }
        // 类池初始化失败，提示异常消息
        if (pool == null) {
            throw new KDBizException(ResManager.loadKDString("ClassPool初始化失败，请联系管理员。", "FormulaAnalysis_0", "swc-hscs-business", new Object[0]));
        }

        CtClass ctClass = pool.makeClass(calName, pool.get(className));
        // Function methods are added before the formula methods because CtNewMethod.make compiles
        // a body immediately, so formula code that calls a custom function only compiles once that
        // method exists.
        generateFuncMethods(fcMap, ctClass);
        StringBuffer executeFunBody = new StringBuffer();
        executeFunBody =  generateFormulaMethods(formulaInfoList, ctClass, executeFunBody);
        // The list index is kept even when a formula is skipped: with executable code at indexes 0
        // and 2 only, the body is "formula0(); formula2();".
        String executeFunCode = String.format(Locale.ROOT, "\tpublic void calculate(){\n%s\n}", executeFunBody.toString());
        CtMethod newMethod = CtNewMethod.make(executeFunCode, ctClass);
        ctClass.addMethod(newMethod);

        log.info("executeFunCode:{}", executeFunCode);

        // A new loader for each build lets the same fixed class name be defined again, since one
        // loader cannot define a name twice.
        ClassLoader classLoader = new MyClassLoader(FormulaAnalysis.class.getClassLoader());
        Class clazz = null;
        try {
            // toClass freezes the CtClass; the finally block detaches and defrosts it whether or
            // not loading succeeds.
            clazz = ctClass.toClass(classLoader, classLoader.getClass().getProtectionDomain());
            FormulaParse formulaParseImpl = (FormulaParse) clazz.newInstance();
            return formulaParseImpl;
        } catch (VerifyError e) {
            log.error(e);
            throw new Exception(e);
        } finally {
            ctClass.detach();
            ctClass.defrost();
        }
    }

    /**
     * Adds one method per formula to ctClass and appends the matching call to executeFunBody,
     * which it also returns.
     */
    private static StringBuffer generateFormulaMethods(List<FormulaVO> formulas, CtClass ctClass, StringBuffer executeFunBody) {
        StringBuffer formulaFunCode = null;
        // 遍历公式列表，每一个公式生成独立的方法
        int len = formulas.size();
        for (int index = 0; index < len; index++) {
            FormulaVO formulaInfo = formulas.get(index);
            // Formulas without execute code get no method and no call.
            if (SWCStringUtils.isEmpty(formulaInfo.getExecuteCode())) {
                continue;
            }
            log.info("formula name is {},create formula method name is formula{}", formulaInfo.getName(), index);
            formulaFunCode = new StringBuffer();
            // The name is escaped because it becomes a Java string literal for setFormulaName,
            // while the execute code is inserted verbatim as the method body.
            formulaFunCode.append(String.format(Locale.ROOT, "\tpublic void formula%s(){\n setFormulaName(\"%s\");\n %s\n}\n", index, escapeStringLiteral(formulaInfo.getName()), formulaInfo.getExecuteCode()));
            executeFunBody.append(String.format(Locale.ROOT, "\n\tformula%s();", index));
            try {
                // A compile error here is reported with the formula's name, so the user can tell
                // which formula failed.
                CtMethod newMethod = CtNewMethod.make(formulaFunCode.toString(), ctClass);
                ctClass.addMethod(newMethod);
            } catch (Exception ex) {
                log.error("generateFormulaMethods error.", ex);
                throw new KDBizException(ex, new ErrorCode("", MessageFormat.format(ResManager.loadKDString("计算公式“{0}”生成失败：{1}，请联系管理员。", "FormulaAnalysis_2", "swc-hscs-business", new Object[0]),
                        formulaInfo.getName(), ex.getMessage())));
            }
        }
        return executeFunBody;
    }

    /**
     * Backslashes are doubled before quotes are escaped. For x" the result is x\"; the other order
     * would turn it into x\\" and end the literal early.
     */
    private static String escapeStringLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    /**
     * Each map value must be complete method source; the key appears only in the error message.
     * Methods are added in the map's iteration order.
     */
    private static void generateFuncMethods(Map<String, String> fcMap, CtClass ctClass) {
    	if (null == fcMap || fcMap.size() == 0) {
    		return;
    	}

        for (Map.Entry<String, String> entry : fcMap.entrySet()) {
            try {
                CtMethod newMethod = CtNewMethod.make(entry.getValue(), ctClass);
                ctClass.addMethod(newMethod);
            } catch (Exception ex) {
                log.error("generateFuncMethods error.", ex);
                throw new KDBizException(ex, new ErrorCode("", MessageFormat.format(ResManager.loadKDString("函数“{0}”生成失败：{1}，请联系管理员。", "FormulaAnalysis_1", "swc-hscs-business", new Object[0]), entry.getKey(), ex.getMessage())));
            }
        }
    }

    /**
     * 初始化ClassPool
     **/
    private static synchronized void initPool() {
        // Re-checked inside the synchronized method, so only one pool is ever created.
        if (pool == null) {
            // The pool has no parent. It sees the system path plus the classes visible through
            // FormulaParse, and the imports let generated source use short names such as
            // BigDecimal or Date.
            pool = new ClassPool((ClassPool) null);
            pool.appendSystemPath();
            pool.insertClassPath(new ClassClassPath(FormulaParse.class));
            pool.importPackage(FormulaParse.class.getPackage().getName());
            pool.importPackage("java.math.BigDecimal");
            pool.importPackage("java.text.SimpleDateFormat");
            pool.importPackage("java.util");
            pool.importPackage("java.lang");
            pool.importPackage("java.util.Date");
            pool.importPackage("java.util.List");
            pool.importPackage("java.util.Calendar");
            pool.importPackage("kd.swc.hscs.business.formula");
            pool.importPackage("kd.swc.hsbp.common.enums.FunctionErrorCodeEnum");
        }
    }

    /**
     * 判断自定义函数的正确性
     *
     * @param funcExp 函数表达式
     */
    public synchronized static void checkFuncMethod(String funcExp) throws Exception {
        if (pool == null) {
            initPool();
        }

        // 类池初始化失败，提示异常消息
        if (pool == null) {
            throw new KDBizException(ResManager.loadKDString("ClassPool初始化失败，请联系管理员。", "FormulaAnalysis_0", "swc-hscs-business", new Object[0]));
        }

        // The function is compiled into a throwaway subclass only to validate it; the class is
        // never kept or returned.
        CtClass ctClass = pool.makeClass("kd.swc.hscs.business.cal.base.FuncCheckImpl", pool.get(className));

        try {
            CtMethod newMethod = CtNewMethod.make(funcExp, ctClass);
            ctClass.addMethod(newMethod);
        } catch (Exception ex) {
            log.error("addMethod error.", ex);
            throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("函数体不正确，无法实例化，请联系管理员。", "FormulaAnalysis_3", "swc-hscs-business", new Object[0])));
        }

        // Loading and instantiating runs bytecode verification, so a body that compiles but fails
        // verification is still reported as incorrect.
        ClassLoader classLoader = new MyClassLoader(FormulaAnalysis.class.getClassLoader());
        Class clazz = null;
        try {
            clazz = ctClass.toClass(classLoader, classLoader.getClass().getProtectionDomain());
            clazz.newInstance();
        } catch (VerifyError ex) {
            log.error("instance class error.", ex);
            throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("函数体不正确，无法实例化，请联系管理员。", "FormulaAnalysis_3", "swc-hscs-business", new Object[0])));
        } finally {
            ctClass.detach();
            ctClass.defrost();
        }
    }


    /**
     * Runs the same build as makeClassAndInstance under its own class name, but returns the class
     * bytes instead of loading the class.
     */
    public synchronized static byte[] getCalClassByteArray(List<FormulaVO> formulaInfoList, Map<String, String> fcMap) throws Exception {
        if (pool == null) {
            initPool();
        }

        CtClass ctClass = pool.makeClass("kd.swc.hscs.business.cal.base.FormulaParseImplDemo", pool.get(className));
        generateFuncMethods(fcMap, ctClass);
        StringBuffer executeFunBody = new StringBuffer();
        executeFunBody =  generateFormulaMethods(formulaInfoList, ctClass, executeFunBody);
        String executeFunCode = String.format(Locale.ROOT, "\tpublic void calculate(){\n%s\n}", executeFunBody.toString());
        CtMethod newMethod = CtNewMethod.make(executeFunCode, ctClass);
        ctClass.addMethod(newMethod);
        // toBytecode freezes the class; detach and defrost afterwards leave the pool ready for the
        // next build of this name.
        byte[] calClass = ctClass.toBytecode();
        ctClass.detach();
        ctClass.defrost();
        return calClass;
    }
}
