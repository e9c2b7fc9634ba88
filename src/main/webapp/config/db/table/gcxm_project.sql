create table gcxm_project
(
id int identity not null,
xmmc varchar(255) null,
billdate datetime null,
primary key (id)
)
