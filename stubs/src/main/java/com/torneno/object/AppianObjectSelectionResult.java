// Stand-in for the hosting platform's object selection result.
package com.torneno.object;

public class AppianObjectSelectionResult {
    private final ResultPage resultPage;

    public AppianObjectSelectionResult(Object[] results) {
        this.resultPage = new ResultPage(results);
    }

    public ResultPage getResultPage() {
        return resultPage;
    }

    public static class ResultPage {
        private final Object[] results;

        ResultPage(Object[] results) {
            this.results = results;
        }

        public Object[] getResults() {
            return results;
        }
    }
}
