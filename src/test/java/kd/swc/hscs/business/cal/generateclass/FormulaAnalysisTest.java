/*
 * Loads the checkfunc example world, optionally replaces its call argument with a function body,
 * and runs it through the launcher. The unmodified example must finish with nothing under
 * "thrown". A body that calls an undefined function must come back with the fixed instantiation
 * message.
 */
package kd.swc.hscs.business.cal.generateclass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Launcher;

/** Validation of a custom function body by compiling it. */
class FormulaAnalysisTest {
    private static Map<String, Object> check(String funcExp) throws Exception {
        JSONObject world = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/checkfunc.json")), "UTF-8"));
        if (funcExp != null) {
            // Only when a body is given is the args array replaced, by a one-element array holding
            // that text; with null the example's own arguments are used.
            world.getJSONObject("call").put("args", new Object[] {funcExp});
        }
        return Launcher.run(world.toJSONString());
    }

    @Test
    void aValidFunctionPassesAndABrokenOneIsReported() throws Exception {
        assertFalse(check(null).containsKey("thrown"));
        assertEquals("函数体不正确，无法实例化，请联系管理员。",
            check("public java.math.BigDecimal halfOf(java.math.BigDecimal value) { return noSuchFunction(value); }").get("thrown"));
    }
}
