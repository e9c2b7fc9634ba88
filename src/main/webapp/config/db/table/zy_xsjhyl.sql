create table zy_xsjhyl
(
id int not null,
pid int null,
hwmc varchar(255) null,
ph varchar(50) null,
plbfb numeric(18,2) null,
primary key (id)
)
