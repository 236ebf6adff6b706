CREATE TABLE IF NOT EXISTS t_erp_gl (fid BIGINT PRIMARY KEY, forg VARCHAR(20) NOT NULL, fperiod VARCHAR(10) NOT NULL,
    faccount VARCHAR(20), famount DECIMAL(19,2));
COMMENT ON COLUMN t_erp_gl.forg IS '组织';
COMMENT ON COLUMN t_erp_gl.fperiod IS '期间';
COMMENT ON COLUMN t_erp_gl.faccount IS '科目';
COMMENT ON COLUMN t_erp_gl.famount IS '金额';
MERGE INTO t_erp_gl KEY (fid) VALUES (1, 'A01', '2030-01', '1001', 120.50), (2, 'A01', '2030-02', '1002', 80), (3, 'B02', '2030-01', '1001', 300);
CREATE TABLE IF NOT EXISTS t_epm_gl (fid BIGINT PRIMARY KEY, forgnumber VARCHAR(20) NOT NULL, fperiodnumber VARCHAR(10) NOT NULL,
    faccount VARCHAR(20), famount DECIMAL(19,2), fnote VARCHAR(100));
COMMENT ON COLUMN t_epm_gl.forgnumber IS '组织';
COMMENT ON COLUMN t_epm_gl.fperiodnumber IS '会计期间';
COMMENT ON COLUMN t_epm_gl.faccount IS '科目';
COMMENT ON COLUMN t_epm_gl.famount IS '本期金额';
COMMENT ON COLUMN t_epm_gl.fnote IS '备注';
