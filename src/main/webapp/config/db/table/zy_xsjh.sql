create table zy_xsjh
(
id int not null,
billdate varchar(10) null,
billno varchar(50) null,
wldw_name varchar(255) null,
ph varchar(50) null,
sl numeric(18,2) null,
pz varchar(255) null,
gg varchar(255) null,
color varchar(50) null,
zlyq varchar(255) null,
comment_ varchar(1000) null,
primary key (id)
)
