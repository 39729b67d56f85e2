// Stand-in for the operator's SMS billing, which sends the fee message: a billing service, not rebuilt here.
// It never sends, so every purchase ends as "not sent".
public class SmsBilling {
    public boolean send(int message) {
        return false;
    }
}
